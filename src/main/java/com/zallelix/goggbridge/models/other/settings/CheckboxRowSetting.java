/*
 * Describes a checkbox row: an image for the checked state and one for the unchecked state, plus
 * the result key and the value to record for each state. Every getter expands its attribute and
 * returns a blank string when the attribute is absent.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class CheckboxRowSetting extends Setting {
  public CheckboxRowSetting(HashMap<String, String> attributesMap) {
    super(attributesMap);
  }

  public String getCheckedImage() {
    return Util.blankIfNull(expandKey("checkedImage"));
  }

  public String getUncheckedImage() {
    return Util.blankIfNull(expandKey("uncheckedImage"));
  }

  public String getResultKey() {
    return Util.blankIfNull(expandKey("resultKey"));
  }

  public String getCheckedResultValue() {
    return Util.blankIfNull(expandKey("checkedResultValue"));
  }

  public String getUncheckedResultValue() {
    return Util.blankIfNull(expandKey("uncheckedResultValue"));
  }
}
