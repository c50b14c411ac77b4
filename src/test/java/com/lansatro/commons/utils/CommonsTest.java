/*
 * Robolectric tests of two shared utilities, run with a plain Application: the build-type flags
 * after BuildType.init with the FLAVOR string resource, and a password-protected archive made by
 * Zip4JTools and unpacked by ZipUtils. TemporaryFolder gives each test fresh folders and removes
 * them afterwards.
 */
package com.lansatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.animation.animator.videocreator.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theBuildsFlavourIsTheFreeGooglePlayOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        BuildType.init(ctx.getString(R.string.FLAVOR));
        assertTrue(BuildType.isGplayFree());
        // Exactly one flag may be set: every other build type must report false.
        assertFalse(BuildType.isGPlayPaid() || BuildType.isAmazon() || BuildType.isKDDI());
    }

    @Test
    public void anEncryptedPackUnpacksOnlyWithItsPassword() throws Exception {
        File src = tmp.newFolder("pack");
        try (FileOutputStream out = new FileOutputStream(new File(src, "model.xml"))) {
            out.write("<unit/>".getBytes("UTF-8"));
        }
        String zip = new File(tmp.getRoot(), "pack.atp").getPath();
        // One file holding "<unit/>" is packed with a password, and the archive must report itself
        // encrypted.
        Zip4JTools.zip(src.getPath(), zip, "secret", "pack");
        assertTrue(Zip4JTools.isEncrypted(zip));

        File dst = tmp.newFolder("out");
        ZipUtils.unpackAll(zip, dst.getPath(), "secret");
        assertEquals("<unit/>", IOUtils.getFileAsString(new File(dst, "model.xml").getPath()));

        // fail() throws an AssertionError, which is an Error and not an Exception, so the empty
        // catch only takes a failure of unpackAll; a wrong password that unpacks still fails the
        // test.
        try {
            ZipUtils.unpackAll(zip, tmp.newFolder("bad").getPath(), "wrong");
            fail("a wrong password unpacked the pack");
        } catch (Exception expected) {
        }
    }
}
