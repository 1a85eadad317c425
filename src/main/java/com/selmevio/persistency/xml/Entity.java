/*
 * The common contract for entities: read and replace the Java class they describe.
 */
package com.selmevio.persistency.xml;

public interface Entity
{
	public Class<?> getType();
	public void setType(Class<?> type);
}
