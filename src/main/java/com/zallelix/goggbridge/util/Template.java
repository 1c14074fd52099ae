package com.zallelix.goggbridge.util;

import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.scripts.ESCustomHooks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * [[template_expander:template_text:template_formatter(s)]]
 * 	The text before the first colon names a TemplateExpander method that is run on the template_text,
 * 	the text after the last colon names one or more TemplateFormatter methods, separated by |,
 * 	that are applied to the expanded result in order.
 * 	:: and || escape a literal colon or bar.
 * </pre>
 */
public class Template {
    
    private static final String CUSTOM_HOOKS_CLASS_PATH = 
	    "com.zallelix.goggbridge.models.other.scripts.ESCustomHooks";
    private static final String TEMPLATE_EXPANDER_CLASS = 
	    "com.zallelix.goggbridge.util.TemplateExpander";
    private static final String TEMPLATE_FORMATTER_CLASS = 
	    "com.zallelix.goggbridge.util.TemplateFormatter";
    
    private static final String CLASS_TAG = Template.class.getSimpleName();
    /**
     * Caches, per class name plus method name, where a method was found or that it does not exist;
     * shared across calls and not synchronized.
     */
    private static final HashMap<String, Integer> mReflectionMap = new HashMap<String, Integer>();

	private static final String COLON = ":";
	private static final String BAR_ESCAPED = "\\|";
	private static final String COLON_DOUBLE = "::";
	private static final String COLON_TAG = "[[colon]]";
	private static final String BAR_DOUBLE = "||";
	private static final String BAR = "|";
	private static final String BAR_TAG = "[[bar]]";
    
    private static final String TEMPLATE_PATTERN = "\\[\\[[^\\[\\]]*\\]\\]"; 

    public static String expand(String text) {
    	return expand(text, null);
    }
    
	/**
	 * Replaces each [[expander:text:formatters]] block with its expanded value; rowPosition is
	 * passed as the second argument to the expander.
	 */
	public static String expand(String text, String rowPosition) {
		
		// Empty input is returned as null, not as an empty string.
		if(TextUtils.isEmpty(text)) {
			text = null;
		} else {
			// check to see if the string contains templates and process accordingly
			// setup our pattern matcher for templates
			Pattern pattern = Pattern.compile(TEMPLATE_PATTERN);
			Matcher myMatcher = pattern.matcher(text);
			
			if(myMatcher.find()) {
				StringBuilder textBuffer = new StringBuilder(text);
				StringBuilder replaceTextBuilder = new StringBuilder();
				
				int startIndex = 0;
				String expandedString;
				
				do {
					
					// get the text between the [[ ]]
					String insideText = textBuffer.substring(myMatcher.start() + 2, myMatcher.end() - 2);

					// see if there are :: in the text that we are supposed to ignore
					boolean hasEscapedColons = insideText.contains(COLON_DOUBLE);
					
					// Escaped colons are hidden behind a placeholder so the first and last colon
					// searches skip them, and restored afterwards.
					if (hasEscapedColons) {
						// a placeholder will replace the escaped colons in the text
						insideText = insideText.replace(COLON_DOUBLE, COLON_TAG);
					}
					
					int firstColonIndex = insideText.indexOf(COLON);
					
					if(firstColonIndex != -1) {
						// the expander name is the text before the first colon
						String expandtemplateName = insideText.substring(0, firstColonIndex);
						
						// see if we have a formatter section
						int lastColonIndex = insideText.lastIndexOf(COLON);
						
						String insideString;
						String formatTemplateNames;
						
						// With a single colon there is no formatter section; e.g. "a:b" expands
						// "b" with "a" only.
						if(lastColonIndex != firstColonIndex) {
							insideString = insideText.substring(firstColonIndex + 1, lastColonIndex);
							formatTemplateNames = insideText.substring(lastColonIndex + 1);
						} else {
							insideString = insideText.substring(firstColonIndex + 1);
							formatTemplateNames = null;
						}
						
						// if we have escaped colons, its time to get the real string
						if (hasEscapedColons) {
							if (insideString != null) {
								insideString = insideString.replace(COLON_TAG, COLON);
							}
							if (formatTemplateNames != null) {
								formatTemplateNames = formatTemplateNames.replace(COLON_TAG, COLON);
							}
						}
						
						// get the text that we are going to apply the styling to, and style it
						expandedString = expandText(insideString, expandtemplateName, rowPosition);
						
			            // Formatters run left to right, each receiving the previous result; they
			            // are skipped once expansion yields null.
			            if (!TextUtils.isEmpty(formatTemplateNames) && expandedString != null) {
			            	// function <|> function
				            String[] tagNames = splitFormatter(formatTemplateNames);
				            
				            for(String tagName : tagNames) {
				            	expandedString = formatText(expandedString, tagName.trim());
				            }
			            }
					} else {
						// a template without a colon is removed
						expandedString = "";
					}
			            
					// replace the textual instructions with the styled text
					replaceTextBuilder.append(textBuffer.substring(startIndex, myMatcher.start()));
					
					// A null result removes the block from the output but is still checked below.
					if (expandedString != null) {
						replaceTextBuilder.append(expandedString);
					}
					startIndex = myMatcher.end();	
				} while(myMatcher.find());
				
				// append anything we might have missed
				replaceTextBuilder.append(textBuffer.substring(startIndex, textBuffer.length()));
				
				// if the last template didn't expand to anything, keep the original text
				String replacedText;
				// Only the last block decides this: if it expanded to null, the whole original
				// text is returned even when earlier blocks expanded.
				if (expandedString == null) {
					replacedText = text;
				} else {
					// replace the found instructions with the new text
					replacedText = replaceTextBuilder.toString();		
				}

				// handle the logging here
				if (LogMgr.isLoggable(Log.VERBOSE)) {
					
					// Log output is cut to the first 1000 characters of the built text.
					if (replaceTextBuilder.length() > 1000) {
						LogMgr.verbose(CLASS_TAG, String.format("expand: %s = %s...", text, replaceTextBuilder.substring(0, 1000)));
					} else {
						LogMgr.verbose(CLASS_TAG, String.format("expand: %s = %s", text, replacedText));
					}
				}
				text = replacedText;
			}
		}
		return text;
	}    

	private static String expandText(String text, String expanderText, String args) {
		Class<TemplateExpander> c = TemplateExpander.class;
		String expander = expanderText.trim();
		
		return runReflection(TEMPLATE_EXPANDER_CLASS, c, expander, text, args);
	}
	
	private static String formatText(String text, String formatterText) {
        // see if we have some arguments
		String formattedString = null;
        // A formatter written as "name args" is called with the text and everything after the
        // first space as one string.
        int spaceIndex = formatterText.indexOf(" ");
        
        // we have an argument, pull the tag name from the string, and do the formatting
        // function arg1, arg2
        if (spaceIndex != -1) {
        	Class<TemplateFormatter> c = TemplateFormatter.class;
        	String argsText = formatterText.substring(spaceIndex + 1);
        	
			formattedString = runReflection(TEMPLATE_FORMATTER_CLASS, c, formatterText.substring(0, spaceIndex), text, argsText);
        } else {
    		// no arguments, we can assume the tagName is the entire string 
        	// function
        	formattedString = runReflection(TEMPLATE_FORMATTER_CLASS, TemplateFormatter.class, formatterText, text, null);
        }
        
		return formattedString;
	}	
	
	private static String[] splitFormatter(String formatterText) {
		boolean hasEscapedBars = formatterText.contains(BAR_DOUBLE);
        String[] tagNames;
        
        // Without "||" a plain split on "|" is enough; otherwise "||" is protected by a
        // placeholder and restored to a literal bar in each part.
        if (!hasEscapedBars) {
        	if (formatterText.contains(BAR)) {
        		tagNames = formatterText.split(BAR_ESCAPED);
        	} else {
            	tagNames = new String[1];
            	tagNames[0] = formatterText;
        	}
        } else {
        	String escaped = formatterText.replace(BAR_DOUBLE, BAR_TAG);
        	
        	ArrayList<String> formatters = new ArrayList<String>();
        	String[] parts = escaped.split(BAR_ESCAPED);

        	for(String part : parts) {
        		formatters.add(part.replace(BAR_TAG, BAR));
        	}
            tagNames = formatters.toArray(new String[0]);
    	}
		
		return tagNames;
	}

	
	/**
	 * Looks the method up first on the named class, then on a same-named nested class of
	 * ESCustomHooks, then directly on ESCustomHooks; the method must be static and take one or two
	 * Strings.
	 */
	private static String runReflection(String className, Class customHookNestedClass, String methodName, String text, String argsText) {
		final int CURRENT_PACKAGE = 0;
		final int CUSTOMHOOK_NESTED = 1;
		final int CUSTOMHOOK_DEPRECATED = 2;
		final int DOES_NOT_EXIST = 3;
		
		try {
			
			Integer reflectionPosition = mReflectionMap.get(className + methodName);
			
			// Methods cached as missing are never looked up again, and the input text is returned
			// unchanged.
			if(reflectionPosition == null || reflectionPosition != DOES_NOT_EXIST) {
				Class<?> clazz = Class.forName(className);

				if(clazz != null) {
					Method method = null; 
					
					Class[] paramClasses;
			        if (argsText == null) {
			        	paramClasses = new Class[1];
			        	paramClasses[0] = String.class;
			        } else {
			        	paramClasses = new Class[2];
			        	paramClasses[0] = String.class;
			        	paramClasses[1] = String.class;
			        }
			        
			        // look in the given class if we have not looked up this method yet,
			        // or if it was previously found there
					if(reflectionPosition == null || reflectionPosition == CURRENT_PACKAGE) {
						try {
							method = clazz.getDeclaredMethod(methodName, paramClasses);
							mReflectionMap.put(className + methodName, CURRENT_PACKAGE);
						} catch (NoSuchMethodException e) {}
					}

			        // if we were not able to get the method, see if we have a nested class
			        // with the same name as this class.  If it exists, use that
			        // method, if needed, try the "old" location
					if(method == null) {
				        Class[] nested = ESCustomHooks.class.getDeclaredClasses();

				        if(reflectionPosition == null || reflectionPosition == CUSTOMHOOK_NESTED || reflectionPosition == CUSTOMHOOK_DEPRECATED) {
					        for(int i = 0; i < nested.length; ++i) {
					        	if(customHookNestedClass.getSimpleName().equals(nested[i].getSimpleName())) {
					        		clazz = nested[i];
					        		
					        		try {
										method = clazz.getDeclaredMethod(methodName, paramClasses);
										mReflectionMap.put(className + methodName, CUSTOMHOOK_NESTED);
                                        break;
									} catch (NoSuchMethodException e1) {
										// still support methods in the old location directly on ESCustomHooks
										Class fileClass = Class.forName(CUSTOM_HOOKS_CLASS_PATH);
										method = fileClass.getDeclaredMethod(methodName, paramClasses);
										mReflectionMap.put(className + methodName, CUSTOMHOOK_DEPRECATED);
                                        break;
									}
					        	}
					        }
				        }
					}
					
			        if(method != null) {
			        	// note that we passed in a static method, so pass in null as the class
			        	if (argsText == null) {
							text = (String) method.invoke(null, text);
			        	} else {
							text = (String) method.invoke(null, text, argsText);
			        	}
			        } else {
			        	// The nested search runs only if the method is not found on the class; if
			        	// ESCustomHooks has no matching nested class, method stays null here.
			        	mReflectionMap.put(className + methodName, DOES_NOT_EXIST);
			        }
				}
			}
		} catch(NoSuchMethodException e) {
			if(!AppResource.getInstance().isAdHocBuild()) {
				mReflectionMap.put(className + methodName, DOES_NOT_EXIST);
			}

			LogMgr.warn(CLASS_TAG, String.format("NoSuchMethodException: %s: %s: %s", className, methodName, e.toString()));
		} catch (InvocationTargetException e) {
			// the failure is only cached outside of adhoc builds
			if(!AppResource.getInstance().isAdHocBuild()) {
				mReflectionMap.put(className + methodName, DOES_NOT_EXIST);
			}
			
			LogMgr.error(CLASS_TAG, String.format("InvocationTargetException: %s: %s: %s: %s : %s"
					, className, methodName, text, argsText, Log.getStackTraceString(e)));
		} catch (IllegalAccessException e) {

			if(!AppResource.getInstance().isAdHocBuild()) {
				mReflectionMap.put(className + methodName, DOES_NOT_EXIST);
			}
			
			LogMgr.error(CLASS_TAG, "IllegalAccessException:" + methodName + " - " + e.toString());
		} catch (Exception e) {
			if(!AppResource.getInstance().isAdHocBuild()) {
				mReflectionMap.put(className + methodName, DOES_NOT_EXIST);
			}
			
			LogMgr.error(CLASS_TAG, e);
		}
		// On any failure the text passed in is returned, so a failed expander leaves its input in
		// place.
		return text;		
	}
}
