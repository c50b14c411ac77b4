// Stand-in for Google Play's expansion-file downloader library (com.expansion.downloader): a screen's link to the download service.
package com.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {

    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
