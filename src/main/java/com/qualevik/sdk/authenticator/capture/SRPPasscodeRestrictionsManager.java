/*
 * Reads passcode policy from the capture fragment's extensions and applies it to the passcode
 * input field and to submitted passcodes. The constructor loads three indexed regex rule lists and
 * the per-class character minimums, clamps the maximum length and reads the passcode type.
 * setPasscodeEditTextRestrictions uses the length and type to set up an EditText. validatePasscode
 * runs disallowed, required, allowed and then complexity checks, stopping at the first failure,
 * and turns the failing ValidationResult's message into the user-facing error.
 */
package com.qualevik.sdk.authenticator.capture;

import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class SRPPasscodeRestrictionsManager extends AbstractPasscodeRestrictionsManager {

    /**
     * Minimum counts per character class as classified by countCharClasses; 0, the default, turns
     * a check off.
     */
    private int requiredDigitCount;
    private int requiredUpperCaseCount;
    private int requiredLowerCaseCount;
    private int requiredSymbolCount;
    /**
     * Number of distinct classes (digit, upper, lower, symbol) that must each appear at least
     * once; countVarieties returns at most 4, so any larger value fails every non-empty passcode.
     */
    private int requiredVarietyCount;
    private boolean restricted;
    private boolean denyConsecutive;
    /**
     * Character limit enforced by the LengthFilter, read from "length.max" (default 32) and
     * clamped to maxLengthLimit.
     */
    private int maxLength;
    private static int defaultMinLength = 4;
    private static int defaultPinLength = 8;
    private static int defaultMaxLength = 32;
    /**
     * Any type other than "ALPHANUMERIC", including this default, keeps the numeric keyboard.
     */
    private static String defaultPasscodeType = "NUMERIC";
    private String passcodeType;
    private static int maxLengthLimit = 256;

    /**
     * Each list stays null when no indexed key exists, and each check treats null as no
     * constraint.
     */
    private List<PasscodeRule> allowedRules;
    private List<PasscodeRule> requiredRules;
    private List<PasscodeRule> disallowedRules;

    public SRPPasscodeRestrictionsManager(CaptureFragment capactureFragment) {
        super(capactureFragment);
        // The null default keeps an unconfigured list null instead of empty, which checkAllowed
        // relies on so it does not reject every passcode.
        allowedRules = loadRules("allowedRegEx", null);
        requiredRules = loadRules("requiredRegEx", null);
        disallowedRules = loadRules("disallowedRegEx", null);
        requiredDigitCount = capactureFragment.getIntegerExtension("requiredDigitCount", 0);
        requiredUpperCaseCount = capactureFragment.getIntegerExtension("requiredUpperCaseCount", 0);
        requiredLowerCaseCount = capactureFragment.getIntegerExtension("requiredLowerCaseCount", 0);
        requiredSymbolCount = capactureFragment.getIntegerExtension("requiredSymbolCount", 0);
        requiredVarietyCount = capactureFragment.getIntegerExtension("requiredVarietyCount", 0);
        if (requiredDigitCount > 0 ||
            requiredUpperCaseCount > 0 ||
            requiredLowerCaseCount > 0 ||
            requiredSymbolCount > 0 ||
            requiredVarietyCount > 0) {
            restricted = true;
        }
        denyConsecutive = capactureFragment.getBooleanExtension("denyConsecutive",false);
        maxLength = getCaptureFragment().getIntegerExtension("length.max", defaultMaxLength);
        // Example: a "length.max" of 500 logs a warning and becomes 256, while 100 passes
        // unchanged.
        if (maxLength > maxLengthLimit) {
            Log.w("DAON", "Supplied maximum passcode input length is greater than "+maxLengthLimit+". " +
                    "Truncating the supplied value ("+maxLength+") to "+maxLengthLimit+".");
            maxLength = maxLengthLimit;
        }
        passcodeType = getCaptureFragment().getExtension("type", defaultPasscodeType);
    }

    /**
     * Reads key.1, key.2 and so on, stopping at the first missing index, so with .1 and .3 defined
     * but not .2 only rule 1 is loaded. A rule's optional message comes from
     * "<indexedKey>.message", and defaultRules is returned when nothing is found.
     */
    private List<PasscodeRule> loadRules(String key, List<PasscodeRule> defaultRules) {
        List<PasscodeRule> rules = new ArrayList<>();
        String indexedKey;
        String value;
        int i = 0;
        do {
            // Incrementing before building the key makes numbering start at 1.
            i++;
            indexedKey = key + "." + i;
            value = getCaptureFragment().getExtension(indexedKey, null);
            if (value != null) {
                PasscodeRule rule = new PasscodeRule(value);
                rule.message = getCaptureFragment().getExtension(indexedKey + ".message",null);
                rules.add(rule);
            }
        } while (value != null);
        if (rules.isEmpty()) {
            return defaultRules;
        } else {
            restricted = true;
            return rules;
        }
    }

    /**
     * A pattern is not compiled when it is loaded; String.matches compiles it on each check, so a
     * bad pattern only shows up during validation.
     */
    private static class PasscodeRule {
        String regex;
        String message;

        PasscodeRule() {
        }

        PasscodeRule(String regex) {
            this.regex = regex;
        }
    }

    @Override
    public void setPasscodeEditTextRestrictions(EditText pinField) {
        // The length filter is always installed and replaces any filters already on the field.
        // ALPHANUMERIC then overrides the numeric input type with plain text without suggestions.
        pinField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if ("ALPHANUMERIC".equals(this.passcodeType)) {
            pinField.setRawInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    @Override
    public IPasscodeRestrictionsManager.PasscodeValidationError validatePasscode(String passcode) {
        // An empty passcode returns passcode_empty before any rule runs; a valid passcode yields a
        // null return.
        if (passcode.length() == 0) {
            IPasscodeRestrictionsManager.PasscodeValidationError error = new IPasscodeRestrictionsManager.PasscodeValidationError();
            error.setMessage(getCaptureFragment().getString(R.string.passcode_empty));
            return error;
        }
        ValidationResult result = checkPasscode(passcode);
        IPasscodeRestrictionsManager.PasscodeValidationError error = null;
        if (!result.valid) {
            error = new IPasscodeRestrictionsManager.PasscodeValidationError();
            if (result.message != null) {
                error.setMessage(result.message);
            } else {
                // Used when the failing rule had no message configured.
                error.setMessage(getCaptureFragment().getString(R.string.passcode_invalid));
            }
        }
        return error;
    }

    private class ValidationResult {

        boolean valid;
        String message;

        public ValidationResult(boolean valid) {
            this.valid = valid;
        }

        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }

    /**
     * Disallowed patterns come first, so a forbidden value reports its own message even if it
     * would also fail a later check. Complexity is checked only after every regex check passes.
     */
    private ValidationResult checkPasscode(String passcode) {
        ValidationResult disallowedResult = checkDisallowed(passcode);
        if (!disallowedResult.valid) {
            return disallowedResult;
        }

        ValidationResult requiredResult = checkRequired(passcode);
        if (!requiredResult.valid) {
            return requiredResult;
        }

        ValidationResult allowedResult = checkAllowed(passcode);
        if (!allowedResult.valid) {
            return allowedResult;
        }

        return checkComplexity(passcode);
    }

    private ValidationResult checkDisallowed(String passcode) {
        if (disallowedRules != null) {
            for (PasscodeRule rule :
                    disallowedRules) {
                try {
                    // String.matches needs the whole passcode to match, so "1234" rejects only
                    // exactly "1234"; catching "12345" takes a pattern like ".*1234.*".
                    if (passcode.matches(rule.regex)) {
                        return new ValidationResult(false, rule.message);
                    }
                } catch (PatternSyntaxException ex) {
                    return regexError(rule, ex);
                }
            }
        }

        return new ValidationResult(true);
    }

    /**
     * Every required pattern must match the full passcode. The first non-matching rule returns its
     * message, which may be null.
     */
    private ValidationResult checkRequired(String passcode) {
        if (requiredRules != null) {
            for (PasscodeRule rule :
                    requiredRules) {
                try {
                    if (!passcode.matches(rule.regex)) {
                        return new ValidationResult(false, rule.message);
                    }
                } catch (PatternSyntaxException ex) {
                    return regexError(rule, ex);
                }
            }
        }

        return new ValidationResult(true);
    }

    /**
     * Passes as soon as any allowed pattern matches. If none match, the error is the message of
     * the last rule that had one, or passcode_not_allowed. Example: rule 1 with message A and rule
     * 2 without a message both fail, so the result is A.
     */
    private ValidationResult checkAllowed(String passcode) {
        String allowedErrorMessage  = getCaptureFragment().getString(R.string.passcode_not_allowed);
        if (allowedRules != null) {
            for (PasscodeRule rule :
                    allowedRules) {
                try {
                    if (passcode.matches(rule.regex)) {
                        return new ValidationResult(true);
                    }
                    if (rule.message != null) {
                        allowedErrorMessage = rule.message;
                    }
                } catch (PatternSyntaxException ex) {
                    // An invalid pattern stops the scan even if a later rule would have matched.
                    return regexError(rule, ex);
                }
            }
            return new ValidationResult(false, allowedErrorMessage);
        }

        return new ValidationResult(true);
    }

    /**
     * Logs the pattern and fails with invalid_regex formatted with it, so a misconfigured rule
     * blocks every passcode that reaches it.
     */
    private ValidationResult regexError(PasscodeRule rule, Exception ex) {
        Log.e("DAON", "Invalid regex value: " + rule.regex, ex);
        return new ValidationResult(false, getCaptureFragment().getString(R.string.invalid_regex, rule.regex));
    }

    /**
     * Reports only the first shortfall, checking in this order: variety, digits, lower case, upper
     * case, symbols. Each plural lookup passes the required count both to choose the plural form
     * and as the format argument.
     */
    private ValidationResult checkComplexity(String passcode) {
        CharClassCounts counts = countCharClasses(passcode);
        if (countVarieties(counts) < requiredVarietyCount) {
            return new ValidationResult(false, getCaptureFragment().getString(R.string.passcode_not_enough_variety));
        }
        if (counts.digitCount < requiredDigitCount) {
            return new ValidationResult(false, getCaptureFragment().getResources().
                    getQuantityString(R.plurals.requiredDigits, requiredDigitCount, requiredDigitCount));
        }
        if (counts.lowerCaseCount < requiredLowerCaseCount) {
            return new ValidationResult(false, getCaptureFragment().getResources().
                    getQuantityString(R.plurals.requiredLowerCaseChars, requiredLowerCaseCount, requiredLowerCaseCount));
        }
        if (counts.upperCaseCount < requiredUpperCaseCount) {
            return new ValidationResult(false, getCaptureFragment().getResources().
                    getQuantityString(R.plurals.requiredUpperCaseChars, requiredUpperCaseCount, requiredUpperCaseCount));
        }
        if (counts.symbolCount < requiredSymbolCount) {
            return new ValidationResult(false, getCaptureFragment().getResources().
                    getQuantityString(R.plurals.requiredSymbols, requiredSymbolCount, requiredSymbolCount));
        }

        return new ValidationResult(true);
    }

    /**
     * Counts classes with a nonzero count; for example "ab12" has lower case and digits, giving 2.
     */
    private int countVarieties(CharClassCounts counts) {
        int count = 0;
        if (counts.symbolCount > 0) {
            count++;
        }
        if (counts.upperCaseCount > 0) {
            count++;
        }
        if (counts.lowerCaseCount > 0) {
            count++;
        }
        if (counts.digitCount > 0) {
            count++;
        }
        return count;
    }

    private class CharClassCounts {
        private int digitCount;
        private int upperCaseCount;
        private int lowerCaseCount;
        private int symbolCount;
    }

    /**
     * Each UTF-16 char falls into exactly one class, tested in the order digit, upper, lower, else
     * symbol. Spaces and uncased letters count as symbols, and a supplementary character's two
     * surrogates count as two symbols. Example: "Ab1!" gives one of each class.
     */
    private CharClassCounts countCharClasses(String passcode) {
        CharClassCounts counts = new CharClassCounts();
        for (int i = 0; i < passcode.length(); i++) {
            char ch = passcode.charAt(i);
            if (Character.isDigit(ch)) {
                counts.digitCount++;
            } else if (Character.isUpperCase(ch)) {
                counts.upperCaseCount++;
            } else if (Character.isLowerCase(ch)) {
                counts.lowerCaseCount++;
            } else {
                counts.symbolCount++;
            }
        }
        return counts;
    }

}
