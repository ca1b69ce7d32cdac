/*
 * Returns the text of the first id element; a missing id throws from doParse.
 */
package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

public class ApiSendSMSParser extends ApiXMLparser {

    private String _uid;


    @Override
    protected void doParse(Element element) {
        _uid = element.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
    }

    @Override
    public Object getData() {
        return _uid;
    }

}
