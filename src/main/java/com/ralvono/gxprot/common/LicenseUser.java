/*
 * Mutable bean for a user's name, domain, active flag and token; fields start null or false and
 * the setters store values unchecked.
 */
package com.ralvono.gxprot.common;

public class LicenseUser {
	
	private String userName;
	private String domain;
	private boolean active;
	private String token;
	
	public void setUserName(String userName){
		this.userName = userName;
	}
	
	public String getUserName(){
		return this.userName;
	}
	
	public void setDomain(String domain){
		this.domain=domain;
	}
	
	public String getDomain(){
		return this.domain;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	public boolean isActive(){
		return this.active;
	}
	
	public void setToken(String token){
		this.token = token;
	}
	
	public String getToken(){
		return this.token;
	}
}
