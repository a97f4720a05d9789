package com.tencent.offlinemap.api.data;

/**
 * Plain value holder with public fields; the manager builds instances from download tasks, so any
 * field may be null when the task lacks it.
 */
public class CityInfo {

	public String name; //city name
	public String areaCode; //cityCode
	public String pinyin;// city pinyin
	public long size;// city size
	public String desc;// city description
	public String releaseDate;// city release date
	


	@Override
	public String toString() {
		return "name: "+this.name + "\t"
				+ "area_code: "+ this.areaCode + "\t"
				+ "pinyin: "+ this.pinyin + "\t"
				+ "size: "+ this.size + "\t"
				+ "releaseDate: "+ this.releaseDate + "\t"
				+ "desc: " + this.desc + "\t";
	}
}
