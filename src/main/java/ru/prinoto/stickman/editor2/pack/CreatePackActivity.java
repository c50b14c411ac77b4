/*
 * Builds an .atp pack zip from every file name listed in AnimatingTouch/exported_items. createPack
 * writes items/NAME for each file, with its model renamed by renameItem, followed by manifest.xml,
 * translate_en.xml and meta.txt. attribute escapes names the way the items' XML stores them, so
 * the text replacement in renameItem finds them. The pack file is written next to the items
 * directory, under the derived system name.
 */
package ru.prinoto.stickman.editor2.pack;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.IOUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;

/**
 * Makes a pack of the items that ItemSettingsFragment copied to AnimatingTouch/exported_items: an .atp, named by the
 * user, in the form that EntryActivity installs (meta.txt, manifest.xml, the pack's name in translate_en.xml and
 * items/NAME.ati, each item named as the pack's own, its name from its meta translated). The pack's system name is "my."
 * and the name in lower case, its letters of any script kept, as an external pack's holds a dot.
 */
public class CreatePackActivity extends Activity {

    private File mDir;
    private String[] mItems;
    private EditText mName;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_pack);
        mName = (EditText) findViewById(R.id.create_pack_name);
        mStatus = (TextView) findViewById(R.id.create_pack_status);

        mDir = new File(Environment.getExternalStorageDirectory(), "AnimatingTouch/exported_items");
        // list returns null when the directory is missing or unreadable; the empty array then
        // gives a pack with no items.
        mItems = mDir.list();
        if (mItems == null) {
            mItems = new String[0];
        }
        ((TextView) findViewById(R.id.create_pack_items)).setText(TextUtils.join("\n", mItems));

        findViewById(R.id.create_pack_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mName.getText().toString().trim();
                // The name is trimmed, so a name of only spaces is refused as well.
                if (name.isEmpty()) {
                    mName.setError(getString(R.string.create_pack_no_name));
                    return;
                }
                try {
                    File pack = createPack(name);
                    mStatus.setText(getString(R.string.create_pack_saved, pack.getAbsolutePath()));
                } catch (IOException e) {
                    e.printStackTrace();
                    mStatus.setText(R.string.error);
                }
            }
        });
    }

    private File createPack(String humanName) throws IOException {
        // Every run of characters that is neither a letter of any script nor a digit becomes one
        // underscore. For example, "Funny Hats!" becomes "my.funny_hats_".
        String sysName = "my." + humanName.toLowerCase(Locale.US).replaceAll("[^\\p{L}0-9]+", "_");
        File pack = new File(mDir.getParentFile(), sysName + ".atp");
        StringBuilder manifest = new StringBuilder("<manifest>");
        StringBuilder names = new StringBuilder();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pack));
        try {
            for (String file : mItems) {
                // Removes every ".ati" from the name, so "hat.ati" gives the item "hat" with
                // fullname "my.funny_hats_:hat".
                String item = file.replace(".ati", "");
                manifest.append(String.format("<item sname=\"%1$s\" fullname=\"%2$s:%1$s\" />", attribute(item), sysName));
                String itemName = CustomUnitIO.loadMeta(new File(mDir, file).getAbsolutePath()).name;
                // Only items whose meta has a name get a translated string; the rest appear in the
                // manifest alone.
                if (!TextUtils.isEmpty(itemName)) {
                    names.append(String.format("<string name=\"%s\">%s</string>", attribute(item), TextUtils.htmlEncode(itemName)));
                }
                zos.putNextEntry(new ZipEntry("items/" + file));
                // Item references are rewritten from "@:hat" to the pack's own
                // "my.funny_hats_:hat", both escaped as they appear in the XML.
                zos.write(renameItem(new File(mDir, file), attribute("@:" + item), attribute(sysName + ":" + item)));
                zos.closeEntry();
            }
            zos.putNextEntry(new ZipEntry("manifest.xml"));
            zos.write(manifest.append("</manifest>").toString().getBytes("UTF-8"));
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("translate_en.xml"));
            zos.write(("<resources><string name=\"pack_name\">" + TextUtils.htmlEncode(humanName) + "</string>" + names
                    + "</resources>").getBytes("UTF-8"));
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("meta.txt"));
            // The human name is JSON-quoted, while the system name is written between plain
            // quotes.
            zos.write(String.format("{\"mSysName\":\"%s\",\"mHumanName\":%s,\"version\":1}", sysName,
                    JSONObject.quote(humanName)).getBytes("UTF-8"));
            zos.closeEntry();
        } finally {
            IOUtils.closeQuietly(zos);
        }
        return pack;
    }

    /** A name as an XmlSerializer writes it in an attribute, as the items' .xml files hold it. */
    private static String attribute(String name) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A copy of the .ati whose model and assets name the unit as the pack's item. */
    private static byte[] renameItem(File ati, String from, String to) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(out);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(ati));
        try {
            // Each entry is read fully into memory. Only entries ending in .xml are rewritten as
            // UTF-8 text; all others are copied byte for byte.
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                IOUtils.copy(zis, entry);
                // A fresh ZipEntry with only the name is used, so the old entry's sizes do not
                // carry over to the rewritten data.
                zos.putNextEntry(new ZipEntry(e.getName()));
                zos.write(e.getName().endsWith(".xml")
                        ? entry.toString("UTF-8").replace(from, to).getBytes("UTF-8") : entry.toByteArray());
                zos.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(zis);
            zos.close();
        }
        return out.toByteArray();
    }
}
