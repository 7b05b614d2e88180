/*
 * Reads the ISO 8583 field layout from packet8583.xml in the assets. The shipped file must give 65
 * fields in id order plus the compress flag. Layouts built on the fly check that a single field
 * missing its id or type leaves the whole package empty.
 */
package com.tormerix.packet8583.factory;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Xml8583ConfigTest {

    @Test
    public void shippedLayoutReadsInOrder() {
        IsoPackage p = new Xml8583Config(RuntimeEnvironment.getApplication()).readXml8583Bean();
        assertEquals("true", p.getCompress());
        assertEquals(65, p.size());
        // Each position holds the field whose id equals its index, 0 to 64, so fields come out in
        // order with no gaps.
        for (int i = 0; i < p.size(); i++) {
            assertEquals(String.valueOf(i), p.get(i).getId());
        }
        IsoField pan = p.get(2);
        assertEquals("n", pan.getType());
        assertEquals(19, pan.getLength());
        assertEquals("LLVAR", pan.getLengthType());
        assertEquals("left", pan.getAlign());
    }

    /** A context whose assets hold only the given packet8583.xml. */
    private static Context withLayout(String xml) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file name carries the XML's hash, so different layouts go to different files and a
        // repeated layout overwrites its own file.
        File apk = new File(app.getCacheDir(), "layout" + xml.hashCode() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/packet8583.xml"));
            zip.write(xml.getBytes("UTF-8"));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Resources res = new Resources(assets, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        // Only getResources is replaced, so the test layout reaches only code that opens assets
        // through this context's Resources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void fieldWithoutIdOrTypeGivesEmptyPackage() throws Exception {
        String ok = "<field id=\"2\" type=\"n\" length=\"19\"/>";
        IsoPackage p = new Xml8583Config(withLayout("<ISO8583Config>" + ok + "</ISO8583Config>")).readXml8583Bean();
        assertEquals(1, p.size());
        assertNull(p.getCompress());
        String[] bad = {"<field type=\"n\"/>", "<field id=\"3\"/>"};
        for (String field : bad) {
            String xml = "<ISO8583Config compress=\"true\">" + ok + field + "</ISO8583Config>";
            p = new Xml8583Config(withLayout(xml)).readXml8583Bean();
            // One bad field empties the package and also drops the compress attribute, even though
            // the good field and the attribute are present.
            assertEquals(0, p.size());
            assertNull(p.getCompress());
        }
    }
}
