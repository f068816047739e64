/*
 * Describes when queue events are raised. It holds upper and lower thresholds for queue depth and
 * for volume, where -1 means no limit, plus a periodic check interval where 0 turns checking off,
 * and a check-empty flag. The setters check a single value's range. validate checks the pairs
 * against each other and the interval after the base name and destination checks. mergeToMe copies
 * all six settings from a same-named queue policy after the parent copies the destination.
 */
package com.fensalor.mq.config.event;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 队列管理策略
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class QueueEventPolicyConfig extends EventPolicyConfig {

    private static final long serialVersionUID = 2223402049052903752L;

    /**
     * Returned by getType. The client policy returns "Client" instead, which keeps the two kinds
     * apart.
     */
    public static final String POLICY_TYPE = "Queue";

    /**
     * 默认当前队列深度上限，无上限
     */
    public final static int DEF_DEPTH_HIGHT = -1;

    /**
     * 默认当前队列深度下限，无下限
     */
    public final static int DEF_DEPTH_LOW = -1;

    /**
     * 默认当前队列容量上限,无上限
     */
    public final static int DEF_VOLUME_HIGHT = -1;

    /**
     * 默认当前队列容量下限,无下限
     */
    public final static int DEF_VOLUME_LOW = -1;

    /**
     * 默认检测时间为0，即关闭定时检查功能
     */
    public final static int DEF_CHECK_TIME = 0;

    /**
     * 默认是否检查空队列，默认否
     */
    public final static boolean DEF_CHECK_EMPTY = false;

    /**
     * 当前队列深度上限，是整数[1,100]，-1:无上限，不考虑队列深度
     */
    @XmlAttribute(name = "depth-hight")
    private int depthHight = DEF_DEPTH_HIGHT;
    /**
     * 当前队列深度下限，是整数[0,99]，-1:无下限，不考虑队列深度
     */
    @XmlAttribute(name = "depth-low")
    private int depthLow = DEF_DEPTH_LOW;
    /**
     * 当前队列容量上限,是整数[1,100]，-1:无上限，不考虑队列容量
     */
    @XmlAttribute(name = "volume-hight")
    private int volumeHight = DEF_VOLUME_HIGHT;
    /**
     * 当前队列容量下限,是整数[0,99]，-1:无下限，不考虑队列容量
     */
    @XmlAttribute(name = "volume-low")
    private int volumeLow = DEF_VOLUME_LOW;
    /**
     * 定时检查的时间，0表示关闭定时检查功能
     */
    @XmlAttribute(name = "check-time")
    private int checkTime = DEF_CHECK_TIME;
    /**
     * 是否检查当队列中没有消息时，定时器是否中断
     */
    @XmlAttribute(name = "check-empty")
    private boolean checkEmpty = DEF_CHECK_EMPTY;

    public Object getType() {
        return POLICY_TYPE;
    }

    public int getDepthHight() {
        return depthHight;
    }

    public int getCheckTime() {
        return checkTime;
    }

    public void setCheckEmpty(boolean check) {
        this.checkEmpty = check;
    }

    /**
     * Every value is passed to validateGreaterThanZero, while validate lets 0 through as the off
     * setting. Turning checking off therefore goes through the field default or merging, not
     * through this setter.
     */
    public void setCheckTime(int checkTime) {
        Validater.validateGreaterThanZero(checkTime, "CheckTime");
        this.checkTime = checkTime;
    }

    public boolean isCheckEmpty() {
        return checkEmpty;
    }

    /**
     * Negative values skip the range check and are stored as they are, so -1 (or -7) means no
     * upper limit. Any value of 0 or more must pass validateBetween with 1 and 100: 0 is sent
     * there, while 50 is in range.
     */
    public void setDepthHight(int depthHight) {

        if (depthHight >= 0) {
            Validater.validateBetween(depthHight, 1, 100, "DepthHight");
        }
        this.depthHight = depthHight;
    }

    public int getDepthLow() {
        return depthLow;
    }

    /**
     * Same pattern as the upper depth, but the allowed range is 0 to 99, so 0 is a valid lower
     * limit here while it is not for the upper one.
     */
    public void setDepthLow(int depthLow) {
        if (depthLow >= 0) {
            Validater.validateBetween(depthLow, 0, 99, "DepthLow");
        }
        this.depthLow = depthLow;
    }

    public int getVolumeHight() {
        return volumeHight;
    }

    /**
     * Volume thresholds follow the depth rules: negatives mean no limit, and a non-negative upper
     * volume must lie between 1 and 100.
     */
    public void setVolumeHight(int volumeHight) {
        if (volumeHight >= 0) {
            Validater.validateBetween(volumeHight, 1, 100, "VolumeHight");
        }

        this.volumeHight = volumeHight;
    }

    public int getVolumeLow() {
        return volumeLow;
    }

    /**
     * A non-negative lower volume must lie between 0 and 99. A negative one is stored unchecked as
     * no limit.
     */
    public void setVolumeLow(int volumeLow) {
        if (volumeLow >= 0) {
            Validater.validateBetween(volumeLow, 0, 99, "VolumeLow");
        }
        this.volumeLow = volumeLow;
    }

    /**
     * Extends the parent's Name and EventDestination entries with six more. The keys are spelled
     * as written here, camel case for the thresholds and hyphenated for the check settings, and
     * readers of this map must use exactly these spellings.
     */
    @Override
    public Map<String, Object> toAttributeList() {
        Map<String, Object> map = super.toAttributeList();
        map.put("depthHight", depthHight);
        map.put("depthLow", depthLow);
        map.put("volumeHight", volumeHight);
        map.put("volumeLow", volumeLow);
        map.put("check-time", checkTime);
        map.put("check-empty", checkEmpty);
        return map;
    }

    @Override
    public void validate() throws Exception {
        // Name and destination are checked before any threshold, so a missing name is reported
        // first.
        super.validate();
        // The pair is compared only when an upper depth is set. With depthHight -1 there is no
        // limit and depthLow is not compared. With depthHight 80 and depthLow 20, both are handed
        // to validateMoreThan.
        if (depthHight > 0) {
            Validater.validateMoreThan(depthHight, depthLow, "DepthHight", "DepthLow");
        }
        // The volume pair gets the same treatment: an upper volume of -1 or 0 skips the comparison
        // with volumeLow.
        if (volumeHight > 0) {
            Validater.validateMoreThan(volumeHight, volumeLow, "VolumeHight", "VolumeLow");
        }

        // A checkTime of 0 turns periodic checking off; any other value must be positive.
        if (checkTime != DEF_CHECK_TIME) {
            Validater.validateGreaterThanZero(checkTime, "CheckTime");
        }
    }

    /**
     * Accepts only a QueueEventPolicyConfig with an equal name. This object's name must be
     * non-null, since equals is called on it.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (!(config instanceof QueueEventPolicyConfig)
                || !name.equals(config.getName())) {
            throw new IllegalArgumentException("Illegal type or name,"
                    + "expected type is " + getClass().getSimpleName()
                    + " and actual is " + config.getClass().getSimpleName()
                    + ",expected name is " + name + " and actual is "
                    + config.getName() + ".");
        }
        // The parent call copies eventDestination. The lines after it then take all six thresholds
        // and switches from the source, including values that never went through the setters'
        // range checks.
        super.mergeToMe(config);
        QueueEventPolicyConfig queueCfg = (QueueEventPolicyConfig) config;
        this.depthHight = queueCfg.depthHight;
        this.depthLow = queueCfg.depthLow;
        this.volumeHight = queueCfg.volumeHight;
        this.volumeLow = queueCfg.volumeLow;
        this.checkEmpty = queueCfg.checkEmpty;
        this.checkTime = queueCfg.checkTime;
    }
}
