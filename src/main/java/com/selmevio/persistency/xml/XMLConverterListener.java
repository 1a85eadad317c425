/*
 * Callback passed through XMLConverter.setListener to the converter's entity factory.
 */
package com.selmevio.persistency.xml;

public interface XMLConverterListener {

    public void handleObject(Object object);

}//XMLConverterListener
