/*
 * Returns the text of the first uid element; a missing uid throws from doParse.
 */
package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

public class ApiCallbackParser extends ApiXMLparser {

    private String _uid;

    @Override
    protected void doParse(Element element) {
        _uid = element.getElementsByTagName("uid").item(0).getFirstChild().getNodeValue();
    }

    @Override
    public Object getData() {
        return _uid;
    }

}
