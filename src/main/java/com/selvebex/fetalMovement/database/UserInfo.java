/*
 * Parcelable holder for a user account: an id, tokens, names and bind flags for the weibo, qq and
 * baidu fields, contact details, a due date, targets and sync timestamps. writeToParcel and
 * CREATOR.createFromParcel handle the fields in one fixed sequence, each write matched by a read
 * at the same position. An added field must therefore go into both methods at the same place.
 * duedate_target and lbasedue_sync_time are not in that sequence.
 */
package com.selvebex.fetalMovement.database;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The int, String and long writes are interleaved in a fixed sequence. A Parcel stores no
		// field names, so reordering a write without its read misassigns every later field.
		dest.writeInt(iadding_id);
		dest.writeString(cadding_token);
		dest.writeString(cweibo_token);
		dest.writeString(cqq_token);
		dest.writeString(cbaidu_token);
		dest.writeString(cnickname);
		dest.writeString(cphone);
		dest.writeString(cemail);
		dest.writeString(cweiboname);
		dest.writeString(cqqname);
		dest.writeString(cbaiduname);
		dest.writeInt(islogin);
		dest.writeInt(isweibo_bind);
		dest.writeInt(isqq_bind);
		dest.writeInt(isbaidu_bind);
		dest.writeInt(target_valiue);
		dest.writeString(duedate);
		// remaining fields, in the order createFromParcel reads them
		dest.writeString(cwatch_sn);
		dest.writeInt(diet_target);
		dest.writeInt(diet_target);
		// The timestamps are written as longs and read back with readLong. Reading one with
		// readInt would take too few bytes and shift all the fields after it.
		dest.writeLong(lsport_sync_time);
		dest.writeLong(lduedate_sync_time);
		dest.writeInt(imode);
		dest.writeLong(lgoal_sync_time);
	}
	/**
	 * 必须实现
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		
		/**
		 * 实现从source中创建出类的实例的功能
		 */
		@Override
		public UserInfo createFromParcel(Parcel source) {
			// Fields that are never read below, duedate_target and lbasedue_sync_time, keep their
			// default 0 in the new instance.
			UserInfo u = new UserInfo();
			u.iadding_id = source.readInt();
			u.cadding_token = source.readString();
			u.cweibo_token = source.readString();
			u.cqq_token = source.readString();
			u.cbaidu_token = source.readString();
			u.cnickname = source.readString();
			u.cphone = source.readString();
			u.cemail = source.readString();
			u.cweiboname = source.readString();
			u.cqqname = source.readString();
			u.cbaiduname = source.readString();
			u.islogin = source.readInt();
			u.isweibo_bind = source.readInt();
			u.isqq_bind = source.readInt();
			u.isbaidu_bind = source.readInt();
			u.target_valiue = source.readInt();
            u.duedate = source.readString();
			u.cwatch_sn = source.readString();
            u.diet_target = source.readInt();
            u.diet_target = source.readInt();
            u.lsport_sync_time = source.readLong();
            u.lduedate_sync_time = source.readLong();
            u.imode = source.readInt();
            u.lgoal_sync_time = source.readLong();

			return u;
		}
		
		/**
		 * 创建指定长度的原始类型数组
		 */
		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public UserInfo() {
	}

	@Override
	public String toString() {
		// Covers the fields only up to duedate. cwatch_sn, the targets, imode and the sync times
		// are left out of the text.
		return "UserInfo [iadding_id=" + iadding_id + ", cadding_token=" + cadding_token + ", cweibo_token=" + cweibo_token + ", cqq_token=" + cqq_token
				+ ", cbaidu_token=" + cbaidu_token + ", cnickname=" + cnickname + ", cphone=" + cphone + ", cemail=" + cemail + ", cweiboname=" + cweiboname
				+ ", cqqname=" + cqqname + ", cbaiduname=" + cbaiduname + ", islogin=" + islogin + ", isweibo_bind=" + isweibo_bind + ", isqq_bind=" + isqq_bind
				+ ", isbaidu_bind=" + isbaidu_bind + ", target_valiue=" + target_valiue + ", duedate=" + duedate
				+ "]";
	}

	/**
	 * Matches the INTEGER PRIMARY KEY iadding_id column of the userinfo table.
	 */
	private int iadding_id;

	private String cadding_token;

	private String cweibo_token;

	private String cqq_token;

	private String cbaidu_token;

	private String cnickname;

	private String cphone;

	private String cemail;

    /**
     * Has no column in the userinfo table but is carried through parcels.
     */
    private String cwatch_sn;
	
	private String cweiboname; 
	
	private String cqqname; 
	
	private String cbaiduname;
	
	/**
	 * islogin and the three bind flags are ints, stored in INTEGER columns of userinfo. The code
	 * here sets no range for them.
	 */
	private int islogin;
	
	private int isweibo_bind;
	
	private int isqq_bind;
	
	private int isbaidu_bind;
	
	/**
	 * target_valiue, diet_target, imode and the sport and goal sync times have no userinfo column.
	 * They exist only in this object and its parcel.
	 */
	private int target_valiue; 
	
	/**
	 * Kept as a String, matching the VARCHAR duedate column. No date format is checked here.
	 */
	private String duedate;

    private int diet_target;
    
    private long lsport_sync_time;//运动目标最后一次同步的时间
    
    private long lduedate_sync_time;//预产期最后一次同步的时间
    
    private long lgoal_sync_time;//目标最后一次同步的时间

    /**
     * Neither written nor read by the parcel methods, so a copy rebuilt from a Parcel holds 0.
     */
    private int duedate_target;
	
	/**
	 * Has a userinfo column but is not parcelled, so it reads 0 after a parcel round trip.
	 */
	private long lbasedue_sync_time;
	
	private int imode;

	public int getDiet_target() {
		return diet_target;
	}

	public void setDiet_target(int diet_target) {
		this.diet_target = diet_target;
	}

    public int getDuedate_target() {
        return duedate_target;
    }

    public void setDuedate_target(int duedate_target) {
        this.duedate_target = duedate_target;
    }

    public int getIadding_id() {
		return iadding_id;
	}

    public String getCwatch_sn() {
        return cwatch_sn;
    }

    public void setCwatch_sn(String cwatch_sn) {
        this.cwatch_sn = cwatch_sn;
    }

    public void setIadding_id(int iadding_id) {
		this.iadding_id = iadding_id;
	}

	public String getCadding_token() {
		return cadding_token;
	}

	public void setCadding_token(String cadding_token) {
		this.cadding_token = cadding_token;
	}

	public String getCweibo_token() {
		return cweibo_token;
	}

	public void setCweibo_token(String cweibo_token) {
		this.cweibo_token = cweibo_token;
	}

	public String getCqq_token() {
		return cqq_token;
	}

	public void setCqq_token(String cqq_token) {
		this.cqq_token = cqq_token;
	}

	public String getCbaidu_token() {
		return cbaidu_token;
	}

	public void setCbaidu_token(String cbaidu_token) {
		this.cbaidu_token = cbaidu_token;
		
	}

	public String getCnickname() {
		return cnickname;
	}

	public void setCnickname(String cnickname) {
		this.cnickname = cnickname;
		
	}

	public String getCphone() {
		return cphone;
	}

	public void setCphone(String cphone) {
		this.cphone = cphone;
		
	}

	public String getCemail() {
		return cemail;
	}

	public void setCemail(String cemail) {
		this.cemail = cemail;
	}

	public String getCweiboname() {
		return cweiboname;
	}

	public void setCweiboname(String cweiboname) {
		this.cweiboname = cweiboname;
	}

	public String getCqqname() {
		return cqqname;
	}

	public void setCqqname(String cqqname) {
		this.cqqname = cqqname;
	}

	public String getCbaiduname() {
		return cbaiduname;
	}

	public void setCbaiduname(String cbaiduname) {
		this.cbaiduname = cbaiduname;
	}

	public int getIslogin() {
		return islogin;
	}

	public void setIslogin(int islogin) {
		this.islogin = islogin;
	}

	public int getIsweibo_bind() {
		return isweibo_bind;
	}

	public void setIsweibo_bind(int isweibo_bind) {
		this.isweibo_bind = isweibo_bind;
	}

	public int getIsqq_bind() {
		return isqq_bind;
	}

	public void setIsqq_bind(int isqq_bind) {
		this.isqq_bind = isqq_bind;
	}

	public int getIsbaidu_bind() {
		return isbaidu_bind;
	}

	public void setIsbaidu_bind(int isbaidu_bind) {
		this.isbaidu_bind = isbaidu_bind;
	}
	
	
	public String getDuedate() {
		return duedate;
	}

	public void setDuedate(String duedate) {
		this.duedate = duedate;
	}

	public int getTarget_valiue() {
		return target_valiue;
	}

	public void setTarget_valiue(int target_valiue) {
		this.target_valiue = target_valiue;
	}
	public long getLsport_sync_time() {
		return lsport_sync_time;
	}

	public void setLsport_sync_time(long lsport_sync_time) {
		this.lsport_sync_time = lsport_sync_time;
	}

	public long getLduedate_sync_time() {
		return lduedate_sync_time;
	}

	public void setLduedate_sync_time(long setlduedate_sync_time) {
		this.lduedate_sync_time = setlduedate_sync_time;
	}
	public long getLbasedue_sync_time() {
		return lbasedue_sync_time;
	}

	public void setLbasedue_sync_time(long lbasedue_sync_time) {
		this.lbasedue_sync_time = lbasedue_sync_time;
	}

	public int getImode() {
		return imode;
	}

	public void setImode(int imode) {
		this.imode = imode;
	}

	public long getLgoal_sync_time() {
		return lgoal_sync_time;
	}

	public void setLgoal_sync_time(long lgoal_sync_time) {
		this.lgoal_sync_time = lgoal_sync_time;
	}

}
