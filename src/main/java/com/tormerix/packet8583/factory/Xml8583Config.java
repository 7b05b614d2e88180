/*
 * Loads the ISO 8583 field layout from the app asset packet8583.xml and returns it as an
 * IsoPackage. The asset is parsed with SAX through an Xml8583Handler, which is told which element
 * name is the root. Its collected fields and compress attribute are then copied into the package.
 * Any failure is printed and swallowed, so the caller gets whatever the package held at that
 * moment.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.IsoPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @ClassName: Xml8583Config
 * @Description: 读8583xml配置文件
 */
public class Xml8583Config {
    public static String TAG = "Xml8583Config";
    /**
     * Element name passed to the handler as the root; only field elements nested inside it are
     * collected.
     */
    public String ISO8583CONFIG = "ISO8583Config";//根节点配置
    public static String FIELD = "field";//字段节点配置

    private Context context;

    public Xml8583Config(Context context) {
        this.context = context;
    }

    public IsoPackage readXml8583Bean() {
        LogUtil.si(getClass(), "readXml8583Bean");
        IsoPackage field8583s = new IsoPackage();
        InputStream stream = null;
        try {
            stream = context.getResources().getAssets().open("packet8583.xml");
            Xml8583Handler xml8583Handler = new Xml8583Handler(ISO8583CONFIG);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            reader.setContentHandler(xml8583Handler);
            // Wrapping the stream in a UTF-8 Reader means the parser reads characters, not bytes,
            // so the file is always decoded as UTF-8.
            InputSource source = new InputSource(new InputStreamReader(stream, "UTF-8"));
            reader.parse(source);
            // Reached only when parsing finished; if parse throws, no fields or compress flag are
            // copied.
            field8583s.clear();
            field8583s.addAll(xml8583Handler.getFields());
            field8583s.setCompress(xml8583Handler.getIfcompress());
            LogUtil.si(getClass(), "读取8583XML配置数据为：" + field8583s.toString());
        } catch (Exception e) {
            // Also catches the configuration exception the handler throws for a field missing id
            // or type.
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return field8583s;
    }

}
