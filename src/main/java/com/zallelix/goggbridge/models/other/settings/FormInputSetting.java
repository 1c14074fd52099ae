/*
 * Describes one form input: its prompt, placeholder, key, required flag and type, plus a
 * "descriptor" attribute whose newline-separated fields mean different things by type. For lists,
 * field 0 names the datasource and fields 1 and 2 are the item and display templates. For ratings,
 * field 0 is the star count and fields 1 and 2 are the unfilled and filled images.
 */
package com.zallelix.goggbridge.models.other.settings;

import android.text.TextUtils;

import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class FormInputSetting extends Setting {
  private static final String DESCRIPTOR = "descriptor";

  private static final String DESCRIPTOR_DELIMITER = "\n";

  public enum FormInputType {
    TEXT, TEXTAREA, PASSWORD, USERNAME, LABEL, LIST, RATING
  }

  public FormInputSetting(HashMap<String, String> attributesMap) {
    super(attributesMap);
  }

  public String getPrompt() {
    return expandKey("prompt");
  }

  public String getPlaceholder() {
    return Util.blankIfNull(expandKey("placeholder"));
  }

  /**
   * "textbox" maps to TEXTAREA, and no text maps to LABEL; an unrecognised or missing type returns
   * null.
   */
  public FormInputType getType() {
    String t = Util.blankIfNull(expandKey("type"));
    FormInputType type = null;

    if (t.equalsIgnoreCase("textbox"))
      type = FormInputType.TEXTAREA;
    else if (t.equalsIgnoreCase("password"))
      type = FormInputType.PASSWORD;
    else if (t.equalsIgnoreCase("text"))
      type = FormInputType.TEXT;
    else if (t.equalsIgnoreCase("list"))
      type = FormInputType.LIST;
    else if (t.equalsIgnoreCase("rating"))
      type = FormInputType.RATING;
    else if (t.equalsIgnoreCase("username"))
      type = FormInputType.USERNAME;
    return type;
  }

  public String getDescriptorDatasource() {
    return getDescriptorValue(0);
  }

  public String getDescriptorItemValue() {
    return Util.blankIfNull(Template.expand(getDescriptorValue(1)));
  }

  public String getDescriptorDisplayValue() {
    String displayValueTemplate = getDescriptorValue(2);
    // Without a field 2, the expanded field 1 is used as the display value.
    if (TextUtils.isEmpty(displayValueTemplate)) {
      return getDescriptorItemValue();
    }
    return Util.blankIfNull(Template.expand(displayValueTemplate));
  }

  public String getUnfilledImage() {
    return Template.expand(getDescriptorValue(1));
  }

  public String getFilledImage() {
    return Template.expand(getDescriptorValue(2));
  }

  /**
   * For example, a descriptor "15\noff.png\non.png" gives 15, which is capped to 10.
   */
  public int getNumOfStars() {
    int num = Util.zeroIfNotValid(getDescriptorValue(0));
    if (num > 10) {
      num = 10;
    }
    return num;
  }

  public String[] getDescriptorUnexpanded() {
    // The raw attribute is split before any field is expanded, so a newline produced by expansion
    // cannot shift field positions. A missing attribute becomes blank, and splitting blank text
    // yields one empty field.
    final String descriptorUnexpanded = Util.blankIfNull(getAttribute(DESCRIPTOR));
    return descriptorUnexpanded.split(DESCRIPTOR_DELIMITER);
  }

  public String getKey() {
    return expandKey("key");
  }

  public boolean isRequired() {
    return Util.getBool(expandKey("required"));
  }

  private String getDescriptorValue(int placement) {
    String[] descriptor = getDescriptorUnexpanded();

    String value = null;

    // A field beyond the split length comes back as null, and String.split also drops trailing
    // empty fields.
    if (descriptor.length > placement) {
      value = descriptor[placement];
    }

    return value;
  }
}
