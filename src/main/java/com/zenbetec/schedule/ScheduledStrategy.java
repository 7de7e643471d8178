/*
 * Holds one task's schedule as a mutable value: a cron expression and zone, plus fixed delay,
 * fixed rate and initial delay, each kept both as a long and as a string. getScheduleType reduces
 * these settings to one code, checking cron first, then fixed rate, then fixed delay. Instances
 * come from the nested builder, whose build() fills every field never set with a default (empty
 * string, or -1 for the longs), or from the all-argument constructor, the no-argument constructor
 * and the setters. equals and hashCode cover all eight fields.
 */
package com.zenbetec.schedule;

import java.beans.ConstructorProperties;

import org.springframework.util.StringUtils;

public class ScheduledStrategy {
  /**
   * Cron表达式
   */
  private String cron;

  /**
   * 时区
   */
  private String zone;

  /**
   * 固定延时执行
   */
  private long fixedDelay;

  /**
   * 固定延时执行
   */
  private String fixedDelayString;

  /**
   * 固定频率执行
   */
  private long fixedRate;

  /**
   * 固定频率执行
   */
  private String fixedRateString;

  /**
   * 延迟
   */
  private long initialDelay;

  /**
   * 延迟
   */
  private String initialDelayString;

  /**
   * Builder defaults for fields never set: empty strings for the text fields and -1 for the
   * numeric ones; getScheduleType needs a value above zero, so it reads -1 as not configured.
   */
  private static String defaultCron() {
    return "";
  }

  private static String defaultZone() {
    return "";
  }

  private static long defaultFixedDelay() {
    return -1L;
  }

  private static String defaultFixedDelayString() {
    return "";
  }

  private static long defaultFixedRate() {
    return -1L;
  }

  private static String defaultFixedRateString() {
    return "";
  }

  private static long defaultInitialDelay() {
    return -1L;
  }

  private static String defaultInitialDelayString() {
    return "";
  }

  /**
   * 获得当前定时策略的类型
   */
  public int getScheduleType() {
    // Order decides the result: any cron with non-whitespace text wins, even when fixedRate or
    // fixedDelay is also positive; a null or blank cron falls through.
    if (StringUtils.hasText(cron)) {
      return 1;
    }
    // Rate is checked before delay, so fixedRate 1000 with fixedDelay 2000 gives 2.
    if (fixedRate > 0) {
      return 2;
    }
    if (fixedDelay > 0) {
      return 3;
    }

    // Returned when cron has no text and both numeric values are zero or negative, as with the
    // builder defaults of -1; the String variants are not read here, so a schedule given only as
    // fixedRateString or fixedDelayString also gives 0.
    return 0;
  }

  public static ScheduledStrategyBuilder builder() {
    return new ScheduledStrategyBuilder();
  }

  public String getCron() {
    return this.cron;
  }

  public String getZone() {
    return this.zone;
  }

  public long getFixedDelay() {
    return this.fixedDelay;
  }

  public String getFixedDelayString() {
    return this.fixedDelayString;
  }

  public long getFixedRate() {
    return this.fixedRate;
  }

  public String getFixedRateString() {
    return this.fixedRateString;
  }

  public long getInitialDelay() {
    return this.initialDelay;
  }

  public String getInitialDelayString() {
    return this.initialDelayString;
  }

  /**
   * Setters do no validation; a null or blank cron simply lets getScheduleType fall through to the
   * numeric checks.
   */
  public void setCron(final String cron) {
    this.cron = cron;
  }

  public void setZone(final String zone) {
    this.zone = zone;
  }

  public void setFixedDelay(final long fixedDelay) {
    this.fixedDelay = fixedDelay;
  }

  public void setFixedDelayString(final String fixedDelayString) {
    this.fixedDelayString = fixedDelayString;
  }

  public void setFixedRate(final long fixedRate) {
    this.fixedRate = fixedRate;
  }

  public void setFixedRateString(final String fixedRateString) {
    this.fixedRateString = fixedRateString;
  }

  public void setInitialDelay(final long initialDelay) {
    this.initialDelay = initialDelay;
  }

  public void setInitialDelayString(final String initialDelayString) {
    this.initialDelayString = initialDelayString;
  }

  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof ScheduledStrategy)) return false;
    final ScheduledStrategy other = (ScheduledStrategy) o;
    // Asking the other object lets a subclass that overrides canEqual refuse equality, so equals
    // stays symmetric between a base instance and a subclass instance.
    if (!other.canEqual(this)) return false;
    final Object this$cron = this.getCron();
    final Object other$cron = other.getCron();
    // Null-safe comparison: two null crons count as equal, while null against any text does not.
    if (this$cron == null ? other$cron != null : !this$cron.equals(other$cron)) return false;
    final Object this$zone = this.getZone();
    final Object other$zone = other.getZone();
    if (this$zone == null ? other$zone != null : !this$zone.equals(other$zone)) return false;
    // Primitive longs are compared directly, so -1 and 0 differ even though getScheduleType treats
    // both as unset.
    if (this.getFixedDelay() != other.getFixedDelay()) return false;
    final Object this$fixedDelayString = this.getFixedDelayString();
    final Object other$fixedDelayString = other.getFixedDelayString();
    if (this$fixedDelayString == null ? other$fixedDelayString != null : !this$fixedDelayString.equals(other$fixedDelayString))
      return false;
    if (this.getFixedRate() != other.getFixedRate()) return false;
    final Object this$fixedRateString = this.getFixedRateString();
    final Object other$fixedRateString = other.getFixedRateString();
    if (this$fixedRateString == null ? other$fixedRateString != null : !this$fixedRateString.equals(other$fixedRateString))
      return false;
    if (this.getInitialDelay() != other.getInitialDelay()) return false;
    final Object this$initialDelayString = this.getInitialDelayString();
    final Object other$initialDelayString = other.getInitialDelayString();
    if (this$initialDelayString == null ? other$initialDelayString != null : !this$initialDelayString.equals(other$initialDelayString))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ScheduledStrategy;
  }

  public int hashCode() {
    // Each field is folded in as result * 59 + fieldHash, using 43 for a null reference and
    // XOR-ing a long's high and low 32 bits; for fixedDelay -1 that gives (int)
    // (0x00000000FFFFFFFF ^ -1L) = 0.
    final int PRIME = 59;
    int result = 1;
    final Object $cron = this.getCron();
    result = result * PRIME + ($cron == null ? 43 : $cron.hashCode());
    final Object $zone = this.getZone();
    result = result * PRIME + ($zone == null ? 43 : $zone.hashCode());
    final long $fixedDelay = this.getFixedDelay();
    result = result * PRIME + (int) ($fixedDelay >>> 32 ^ $fixedDelay);
    final Object $fixedDelayString = this.getFixedDelayString();
    result = result * PRIME + ($fixedDelayString == null ? 43 : $fixedDelayString.hashCode());
    final long $fixedRate = this.getFixedRate();
    result = result * PRIME + (int) ($fixedRate >>> 32 ^ $fixedRate);
    final Object $fixedRateString = this.getFixedRateString();
    result = result * PRIME + ($fixedRateString == null ? 43 : $fixedRateString.hashCode());
    final long $initialDelay = this.getInitialDelay();
    result = result * PRIME + (int) ($initialDelay >>> 32 ^ $initialDelay);
    final Object $initialDelayString = this.getInitialDelayString();
    result = result * PRIME + ($initialDelayString == null ? 43 : $initialDelayString.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "ScheduledStrategy(cron=" + this.getCron() + ", zone=" + this.getZone() + ", fixedDelay=" + this.getFixedDelay() + ", fixedDelayString=" + this.getFixedDelayString() + ", fixedRate=" + this.getFixedRate() + ", fixedRateString=" + this.getFixedRateString() + ", initialDelay=" + this.getInitialDelay() + ", initialDelayString=" + this.getInitialDelayString() + ")";
  }

  /**
   * Names the parameters in order, so tools that introspect JavaBeans can match constructor
   * arguments to properties by name.
   */
  @ConstructorProperties({"cron", "zone", "fixedDelay", "fixedDelayString", "fixedRate", "fixedRateString", "initialDelay", "initialDelayString"})
  public ScheduledStrategy(final String cron, final String zone, final long fixedDelay, final String fixedDelayString, final long fixedRate, final String fixedRateString, final long initialDelay, final String initialDelayString) {
    // Assigns every argument as given, with none of the defaults that build() applies.
    this.cron = cron;
    this.zone = zone;
    this.fixedDelay = fixedDelay;
    this.fixedDelayString = fixedDelayString;
    this.fixedRate = fixedRate;
    this.fixedRateString = fixedRateString;
    this.initialDelay = initialDelay;
    this.initialDelayString = initialDelayString;
  }

  /**
   * Leaves Strings null and longs 0, unlike the builder's empty strings and -1; getScheduleType
   * returns 0 for both.
   */
  public ScheduledStrategy() {
  }


  /**
   * Each field has a matching Set flag so build() can tell an explicit value, even null or 0, from
   * one that was never given.
   */
  public static class ScheduledStrategyBuilder {
    private boolean cronSet;
    private String cron;
    private boolean zoneSet;
    private String zone;
    private boolean fixedDelaySet;
    private long fixedDelay;
    private boolean fixedDelayStringSet;
    private String fixedDelayString;
    private boolean fixedRateSet;
    private long fixedRate;
    private boolean fixedRateStringSet;
    private String fixedRateString;
    private boolean initialDelaySet;
    private long initialDelay;
    private boolean initialDelayStringSet;
    private String initialDelayString;

    ScheduledStrategyBuilder() {
    }

    /**
     * Each builder method stores the value, raises its flag and returns this for chaining; calling
     * one twice keeps the last value.
     */
    public ScheduledStrategyBuilder cron(final String cron) {
      this.cron = cron;
      this.cronSet = true;
      return this;
    }

    public ScheduledStrategyBuilder zone(final String zone) {
      this.zone = zone;
      this.zoneSet = true;
      return this;
    }

    public ScheduledStrategyBuilder fixedDelay(final long fixedDelay) {
      this.fixedDelay = fixedDelay;
      this.fixedDelaySet = true;
      return this;
    }

    public ScheduledStrategyBuilder fixedDelayString(final String fixedDelayString) {
      this.fixedDelayString = fixedDelayString;
      this.fixedDelayStringSet = true;
      return this;
    }

    public ScheduledStrategyBuilder fixedRate(final long fixedRate) {
      this.fixedRate = fixedRate;
      this.fixedRateSet = true;
      return this;
    }

    public ScheduledStrategyBuilder fixedRateString(final String fixedRateString) {
      this.fixedRateString = fixedRateString;
      this.fixedRateStringSet = true;
      return this;
    }

    public ScheduledStrategyBuilder initialDelay(final long initialDelay) {
      this.initialDelay = initialDelay;
      this.initialDelaySet = true;
      return this;
    }

    public ScheduledStrategyBuilder initialDelayString(final String initialDelayString) {
      this.initialDelayString = initialDelayString;
      this.initialDelayStringSet = true;
      return this;
    }

    public ScheduledStrategy build() {
      // For example, builder().fixedRate(0).build() keeps fixedRate 0 rather than the default -1,
      // while an untouched fixedDelay becomes -1 and an untouched cron becomes an empty string.
      return new ScheduledStrategy(this.cronSet ? this.cron : ScheduledStrategy.defaultCron(), this.zoneSet ? this.zone : ScheduledStrategy.defaultZone(), this.fixedDelaySet ? this.fixedDelay : ScheduledStrategy.defaultFixedDelay(), this.fixedDelayStringSet ? this.fixedDelayString : ScheduledStrategy.defaultFixedDelayString(), this.fixedRateSet ? this.fixedRate : ScheduledStrategy.defaultFixedRate(), this.fixedRateStringSet ? this.fixedRateString : ScheduledStrategy.defaultFixedRateString(), this.initialDelaySet ? this.initialDelay : ScheduledStrategy.defaultInitialDelay(), this.initialDelayStringSet ? this.initialDelayString : ScheduledStrategy.defaultInitialDelayString());
    }

    /**
     * Prints the raw builder fields, so values never set show as null or 0, not the defaults
     * build() would apply.
     */
    public String toString() {
      return "ScheduledStrategy.ScheduledStrategyBuilder(cron=" + this.cron + ", zone=" + this.zone + ", fixedDelay=" + this.fixedDelay + ", fixedDelayString=" + this.fixedDelayString + ", fixedRate=" + this.fixedRate + ", fixedRateString=" + this.fixedRateString + ", initialDelay=" + this.initialDelay + ", initialDelayString=" + this.initialDelayString + ")";
    }
  }
}
