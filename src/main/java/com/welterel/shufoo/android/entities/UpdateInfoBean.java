package com.welterel.shufoo.android.entities;

import java.util.Date;

/**
 * 更新情報取得用Bean.
 */
public class UpdateInfoBean
{
    /** 更新開始日時. */
    private Date updateStartDate;
    
    /** バージョン. */
    private String version;
    
    /** 最小デバイスバージョン. */
    private int minimumDeviceVersion;
    
    /** 強制更新フラグ. */
    private String mustUpdate;

    /**
     * @return the updateStartDate
     */
    public Date getUpdateStartDate()
    {
        // Returns the stored Date itself, so changing it also changes this bean.
        return updateStartDate;
    }

    /**
     * @param updateStartDate the updateStartDate to set
     */
    public void setUpdateStartDate(Date updateStartDate)
    {
        // Stores the caller's Date without copying it.
        this.updateStartDate = updateStartDate;
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * @return the minimumDeviceVersion
     */
    public int getMinimumDeviceVersion()
    {
        // An int, so an unset value reads as 0.
        return minimumDeviceVersion;
    }

    /**
     * @param minimumDeviceVersion the minimumDeviceVersion to set
     */
    public void setMinimumDeviceVersion(int minimumDeviceVersion)
    {
        this.minimumDeviceVersion = minimumDeviceVersion;
    }

    /**
     * @return the mustUpdate
     */
    public String getMustUpdate()
    {
        // Held as a String, so callers compare its text rather than test a boolean.
        return mustUpdate;
    }

    /**
     * @param mustUpdate the mustUpdate to set
     */
    public void setMustUpdate(String mustUpdate)
    {
        this.mustUpdate = mustUpdate;
    }

}
