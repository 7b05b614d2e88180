package com.tormerix.commu.tools;

import android.content.Context;

import com.tormerix.commu.exception.InitException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads settings out of an XML file in the app's assets.
 */
public class XMLmanager {

	/**
	 * Returns the integer text of the first element named nodeName in the asset; any failure
	 * (no asset, bad XML, no such element, not a number) is an InitException.
	 */
	public int getNodeInt(Context ctx, String assetName, String nodeName) throws InitException {
		try (InputStream in = ctx.getAssets().open(assetName)) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			NodeList nodes = doc.getElementsByTagName(nodeName);
			if (nodes.getLength() == 0) {
				throw new InitException(assetName + " has no element " + nodeName);
			}
			return Integer.parseInt(nodes.item(0).getTextContent().trim());
		} catch (InitException e) {
			throw e;
		} catch (Exception e) {
			throw new InitException("cannot read " + nodeName + " from " + assetName, e);
		}
	}
}
