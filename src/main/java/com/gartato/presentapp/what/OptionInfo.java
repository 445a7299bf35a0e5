/*
 * One server option, with Selected and Finished flags read by HandleBack.
 */
package com.gartato.presentapp.what;

public class OptionInfo {
	public int OptionID;
	public String Option;
	public int OptionResult;
	public String ProductInfo;
	public boolean Selected = false;
	public boolean Finished = false;
}
