/*
 * Reads an XML description of camera CGI commands once, at construction, and answers capability
 * questions from lists filled at that time. A general pass records each cgi element's name with
 * the param1 and param2 names that follow it, each support element's func value, and the version
 * text. A second pass follows a fixed element path under get_camprop to collect its param2 names.
 * isMovementSupported parses the kept XML again on each call. A parse error is printed and stops
 * that pass, keeping whatever was gathered so far; clear empties the lists but keeps the version
 * and the XML.
 */
package app.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CgiResponseParser {
    private final String cgiTag = "cgi";
    private final String versionTag = "version";
    private final String supportTag = "support";
    private final String param1Tag = "param1";
    private final String param2Tag = "param2";
    private String version = "";
    private ArrayList supportedFunctions = new ArrayList();
    private ArrayList cgiCommands = new ArrayList();
    private ArrayList param2Values = new ArrayList();
    private String xmlResponse;

    /**
     * One cgi element: its name attribute and its distinct parameter names, in the order first
     * seen.
     */
    private class CgiCommand {
        private String name = "";
        private List params = new ArrayList();

        public CgiCommand() {
        }

        /**
         * Duplicates are dropped, so a name listed as both param1 and param2 is stored once.
         */
        public void addParam(String param) {
            if (this.params.contains(param))
                return;
            this.params.add(param);
        }

        public String getName() {
            return this.name;
        }

        public List getParams() {
            return this.params;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public CgiResponseParser(String xml) {
        this.xmlResponse = xml;
        parseCgiCommands(xml);
        parseCamProp(xml);
    }

    // cgi要素ごとのパラメータ、support、versionを収集する
    private void parseCgiCommands(String xml) {
        // Null or empty input leaves every list empty and version as the empty string;
        // parseCamProp and isMovementSupported treat such input the same way.
        if (xml != null && !xml.equals("")) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new StringReader(xml));
                int eventType = xmlPullParser.getEventType();
                // Holds the latest cgi seen. End tags are not tracked, so param tags after a
                // closing cgi and before the next cgi are still credited to the previous command,
                // and param tags before any cgi are ignored.
                CgiCommand cgiCommand = null;
                while (XmlPullParser.END_DOCUMENT != eventType) {
                    if (XmlPullParser.START_TAG == eventType) {
                        String tagName = xmlPullParser.getName();
                        if (tagName.equals("cgi")) {
                            cgiCommand = new CgiCommand();
                            // A cgi without a name attribute is stored with a null name, which
                            // hasCgi and hasCgiParam can never match.
                            cgiCommand.setName(xmlPullParser.getAttributeValue(null, "name"));
                            this.cgiCommands.add(cgiCommand);
                        } else {
                            if (tagName.equals("support")) {
                                String funcName = xmlPullParser.getAttributeValue(null, "func");
                                // Values are kept as given, so duplicates are possible, and a
                                // support element without func adds a null.
                                this.supportedFunctions.add(funcName);
                            } else if (tagName.equals("version")) {
                                // nextText leaves the parser on the end tag. If several version
                                // elements appear, the last one wins.
                                this.version = xmlPullParser.nextText();
                            } else if (tagName.equals("param1")) {
                                if (cgiCommand != null) {
                                    cgiCommand.addParam(xmlPullParser.getAttributeValue(null, "name"));
                                }
                            } else if (tagName.equals("param2")) {
                                if (cgiCommand != null) {
                                    cgiCommand.addParam(xmlPullParser.getAttributeValue(null, "name"));
                                }
                            }
                        }
                        if (XmlPullParser.END_DOCUMENT == xmlPullParser.getEventType())
                            return;
                    }
                    eventType = xmlPullParser.next();
                }
                return;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    // get_camprop の propname に列挙された param2 の名前を収集する
    private void parseCamProp(String xml) {
        if (xml != null && !xml.isEmpty()) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new StringReader(xml));
                // Each matchElement call searches forward from the current position, so a step
                // need not be a direct child of the previous one, only later in the document. The
                // next() after each match moves off the matched tag; without it, matchElement
                // would return at once on the same tag.
                if (!CgiResponseParser.matchElement(xmlPullParser, "cgi", "name", "get_camprop"))
                    return;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "http_method", "type", "get"))
                    return;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "cmd1", "name", "com"))
                    return;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "param1", "name", "check"))
                    return;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "cmd2", "name", "propname"))
                    return;
                xmlPullParser.next();
                do {
                    // With a null value this only needs a name attribute to be present, so a
                    // param2 lacking one is passed over while scanning.
                    if (!CgiResponseParser.matchElement(xmlPullParser, "param2", "name", null))
                        return;
                    String attributeValue = xmlPullParser.getAttributeValue(null, "name");
                    if (null != attributeValue) {
                        this.param2Values.add(attributeValue);
                    }
                    // Stops on the sequence </param2></cmd2>. For <param2 name="a"/><param2
                    // name="b"/></cmd2>, the first round reads END_TAG param2, then START_TAG b,
                    // and loops, finding b at once. The second round reads END_TAG param2, then
                    // END_TAG cmd2, and breaks, leaving [a, b]. Non-whitespace text between tags
                    // makes nextTag throw, which ends the pass.
                    if (xmlPullParser.nextTag() != XmlPullParser.END_TAG || !xmlPullParser.getName().equals("param2") || xmlPullParser.nextTag() != XmlPullParser.END_TAG || !xmlPullParser.getName().equals("cmd2"))
                        continue;
                    break;
                } while (true);
                return;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    // 指定タグ(属性名・属性値の指定があればそれも一致するもの)の開始タグまで読み進める
    private static boolean matchElement(XmlPullParser xmlPullParser, String tagName, String attrName, String attrValue) throws IOException, XmlPullParserException {
        // Checks the current event before advancing, so a parser already on a matching start tag
        // returns true without moving. On true the parser is left on that tag; on false it is at
        // the end of the document. A null attrName matches on the tag name alone; a null attrValue
        // needs only the attribute to be present.
        int eventType = xmlPullParser.getEventType();
        while (XmlPullParser.END_DOCUMENT != eventType) {
            if (XmlPullParser.START_TAG == eventType) {
                if (xmlPullParser.getName().equals(tagName)) {
                    if (null == attrName)
                        return true;
                    for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                        if (!xmlPullParser.getAttributeName(i).equals(attrName))
                            continue;
                        if (null == attrValue)
                            return true;
                        if (!xmlPullParser.getAttributeValue(i).equals(attrValue)) continue;
                        return true;
                    }
                }
                if (XmlPullParser.END_DOCUMENT == xmlPullParser.getEventType())
                    return false;
            }
            eventType = xmlPullParser.next();
        }
        return false;
    }

    public void clear() {
        this.cgiCommands.clear();
        this.supportedFunctions.clear();
        this.param2Values.clear();
    }

    public boolean hasCgi(String cgiName) {
        if (null == cgiName)
            return false;
        // The cast is needed because the lists are raw; each element added to this list is a
        // CgiCommand.
        for (CgiCommand cgiCommand : (ArrayList<CgiCommand>) this.cgiCommands) {
            if (!cgiName.equals(cgiCommand.getName())) continue;
            return true;
        }
        return false;
    }

    public boolean hasCgiParam(String cgiName, String paramName) {
        if (null == cgiName || null == paramName)
            return false;
        Iterator iterator = this.cgiCommands.iterator();
        while (iterator.hasNext()) {
            CgiCommand cgiCommand = (CgiCommand) iterator.next();
            if (!cgiName.equals(cgiCommand.getName())) continue;
            // Only the first cgi with the given name is checked; a later one with the same name is
            // never consulted.
            return cgiCommand.getParams().contains(paramName);
        }
        return false;
    }

    public boolean isSupported(String funcName) {
        if (null == funcName)
            return false;
        return this.supportedFunctions.contains(funcName);
    }

    public boolean hasParam2(String paramName) {
        if (null == paramName)
            return false;
        return this.param2Values.contains(paramName);
    }

    // exec_takemisc の supermacromfinaflock に cmd3 "movement" があるか
    public boolean isMovementSupported() {
        // Parses the stored XML afresh on each call, so it still answers after clear. It uses the
        // same forward search as parseCamProp and accepts a movement cmd3 found anywhere after the
        // matched param1.
        if (this.xmlResponse != null && !this.xmlResponse.isEmpty()) {
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new StringReader(this.xmlResponse));
                if (!CgiResponseParser.matchElement(xmlPullParser, "cgi", "name", "exec_takemisc"))
                    return false;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "http_method", "type", "get"))
                    return false;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "cmd1", "name", "com"))
                    return false;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "param1", "name", "supermacromfinaflock"))
                    return false;
                xmlPullParser.next();
                if (!CgiResponseParser.matchElement(xmlPullParser, "cmd3", "name", "movement"))
                    return false;
                return true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
