/*
 * Holds one nullable layout id, read and written through its getter and setter.
 */
package com.norrilin.mobilesdk.detect;

public class InitialDescriptor
{
	
	private Integer idLayout;
	
	public Integer getIdLayout() {
		return idLayout;
	}
	
	public void setIdLayout(Integer idLayout) {
		this.idLayout = idLayout;
	}
}
