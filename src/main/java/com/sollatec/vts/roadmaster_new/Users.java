/*
 * Plain holder for one tusers row without its id: username, password, and the remember and
 * lastused values stored as ints. UserDatabaseHandler reads and writes these through the getters
 * and setters. It treats lastused as a flag, where 1 marks the last user.
 */
package com.sollatec.vts.roadmaster_new;

public class Users { 
	String username;
	String password;
	int remember;
	int lastused;

	public Users(){ 

	} 

	// constructor 
	public Users(String _username, String _password,int _remember,int _last){ 
		this.username = _username; 
		this.password = _password;
		this.remember = _remember;
		this.lastused = _last;
	} 

	// constructor 
	public Users(String _username, String _password){ 
		this.username = _username; 
		this.password = _password; 
	} 
	
	// constructor 
	public Users(String _username, int _remember,int _last){ 
			this.username = _username;
			this.remember = _remember;
			this.lastused = _last;
	} 

	// sets remember or not
	public void setremember(int _remember) 
	{ 
		this.remember = _remember; 
	} 
	
	// gets remember or not
	public int getremember() 
	{ 
		return this.remember; 
	} 
	
	// sets last used
	public void setlast(int _last) 
	{ 
		this.lastused = _last; 
	}
	
	// gets last used
	public int getlast() 
	{ 
		return this.lastused; 
	}
	
	// sets username
	public void setusername(String _username) 
	{ 
		this.username = _username; 
	} 
	
	// gets username
	public String getusername() 
	{ 
		return this.username; 
	} 

	// sets password
	public void setpassword(String _password) 
	{ 
		this.password = _password; 
	} 
	
	// gets password
	public String getpassword() 
	{ 
		return this.password; 
	} 
	
}
