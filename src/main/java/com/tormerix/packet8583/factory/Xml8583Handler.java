/*
 * Collects ISO 8583 field definitions as SAX events arrive. Opening the root element records its
 * compress attribute and turns on collection; closing it turns collection off. While collection is
 * on, each field element becomes an IsoField appended to the list, so the list keeps document
 * order. A field without id or type throws and stops the parse. A non-numeric length stops it
 * through parseInt. Callers read getFields and getIfcompress only after the parse returns.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @ClassName: Xml8583Handler
 * @Description: 读8583xml文件handler
 */
public class Xml8583Handler extends DefaultHandler {
    private static final String TAG = "Xml8583Handler";


    private LinkedList<IsoField> fields=new LinkedList<IsoField>();
    /**
     * Starts empty, but becomes null if the root element has no compress attribute, since getValue
     * returns null then.
     */
    private String ifcompress = "";

    /**
     * True only between the start and end tags of the root element; field elements outside it are
     * skipped.
     */
    private boolean CollectFields = false;

    /**
     * Default is replaced by the constructor argument.
     */
    private String rootElement = "ISO8583Config";

    public Xml8583Handler(String rootNode) {
        this.rootElement = rootNode;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Matches on qName, so a prefixed root such as x:ISO8583Config would not match the plain
        // name.
        if (rootElement.equals(qName)) {
            CollectFields = false;
            LogUtil.si(getClass(), ">>>>结束取[" + qName + "]field数据");
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException,Packet8583Exception {
        LogUtil.si(getClass(), "startElement: uri= " + uri + " localName = "
                + localName + " qName = " + qName);
        if (rootElement.equals(qName)) {
            ifcompress = attributes.getValue("compress");
            LogUtil.si(getClass(), "ifcompress = " + ifcompress);
            LogUtil.si(getClass(), ">>>>开始取[" + qName + "]field数据");
            CollectFields = true;
        } else if (Xml8583Config.FIELD.equals(qName) && CollectFields) {
            IsoField iso8583 = new IsoField();
            if(attributes.getValue("id") != null){
                iso8583.setId(attributes.getValue("id"));
            } else {
		        throw new Packet8583Exception(LanguageUtils.getInstanse().getLanguageString("8583配置文件错误","8583 configuration file error"));
            }
            if(attributes.getValue("type") != null){
                iso8583.setType(attributes.getValue("type"));
            } else {
		        throw new Packet8583Exception(LanguageUtils.getInstanse().getLanguageString("8583配置文件错误","8583 configuration file error"));
            }
            // Length, align and lengthType are optional; when absent the IsoField keeps its own
            // defaults.
            if(attributes.getValue("length") != null){
                // A non-numeric value throws NumberFormatException, which ends the parse.
                iso8583.setLength(Integer.parseInt(attributes.getValue("length")));
            }
            if(attributes.getValue("align") != null){
                iso8583.setAlign(attributes.getValue("align"));
            }
            if(attributes.getValue("lengthType") != null){
                iso8583.setLengthType(attributes.getValue("lengthType"));
            } 
            fields.add(iso8583);
            LogUtil.si(getClass(), "获取field = " + iso8583.toString());
        }
    }

    public LinkedList<IsoField> getFields () {
        return fields;
    }

    /**
     * Replaces the list the handler appends to, so fields parsed later go into the new list.
     */
    public void setFields(LinkedList<IsoField> fields) {
        this.fields = fields;
    }

    public String getIfcompress() {
        return ifcompress;
    }

    public void setIfcompress(String ifcompress) {
        this.ifcompress = ifcompress;
    }
}
