/*
 * Holds shared push-notification constants: the log tag, the sender ID, and the preference key for
 * whether to receive notifications.
 */
package kddi.push.util;

public class Const {
	public static final String LOGTAG = "PushMakerSample";	// ログに記録する際のタグ
    public static final String SENDER_ID = "YOUR_SENDER_ID";	// プッシュメールを送信するサーバーを区別する sender ID

	// キー値
	public static final String KEY_PREF_IS_RECEIVE_NOTIFICATION = "keyPrefIsReceiveNotification";	// 通知を受信するかどうか
}
