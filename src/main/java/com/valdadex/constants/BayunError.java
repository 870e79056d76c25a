/*
 * Gathers error codes as shared string constants, so code that reports or compares failures uses
 * one name instead of repeating literal text. Every value here is a distinct string. Several
 * constant names do not match their text, so comparisons should rely on the value rather than on
 * what the name suggests.
 */
package com.valdadex.constants;

public class BayunError {
	/**
	 * These are compile-time constant Strings, so Java copies their values into any class that
	 * reads them. Changing a value only takes effect there once those classes are recompiled.
	 */
	public static final String ERROR_ACCESS_DENIED = "BayunErrorAccessDenied";
	public static final String ERROR_INTERNET_CONNECTION = "BayunErrorInternetConnection";
	public static final String ERROR_REQUEST_TIMEOUT = "BayunErrorRequestTimeOut";
	public static final String ERROR_COULD_NOT_CONNECT_TO_SERVER = "BayunErrorCouldNotConnectToServer"; 
	public static final String ERROR_ENCRYPTION_FAILED = "BayunErrorEncryptionFailed";
	public static final String ERROR_DECRYPTION_FAILED = "BayunErrorDecryptionFailed";
	public static final String ERROR_INVALID_PASSPHRASE = "BayunErrorInvalidPassphrase";
	public static final String ERROR_INVALID_PASSWORD = "BayunErrorInvalidPassword";
	public static final String ERROR_PASSPHRASE_CANNOT_BE_NULL = "BayunErrorPassphraseCannotBeNull";
	/**
	 * The name is plural but the value ends in the singular Credential.
	 */
	public static final String ERROR_INVALID_CREDENTIALS = "BayunErrorInvalidCredential";
	public static final String ERROR_CREDENTIALS_CANNOT_BE_NULL = "BayunErrorCredentialsCannotBeNull";
	/**
	 * The value spells InActive with a capital A, and a comparison that is exact and
	 * case-sensitive must match it.
	 */
	public static final String ERROR_USER_INACTIVE = "BayunErrorUserInActive";
	public static final String ERROR_APP_NOT_LINKED = "BayunErrorAppNotLinked";
	public static final String ERROR_INVALID_APP_ID = "BayunErrorInvalidAppId";
	public static final String ERROR_SOMETHING_WENT_WRONG = "BayunErrorSomethingWentWrong";
	public static final String ERROR_AUTHENTICATION_FAILED = "BayunErrorAuthenticationFailed";
	public static final String ERROR_TEXT_CANNOT_BE_NULL = "BayunErrorTextCannotBeNull";
	public static final String ERROR_DATA_CANNOT_BE_NULL = "BayunErrorDataCannotBeNull";
	public static final String ERROR_FILE_CANNOT_BE_NULL = "BayunErrorFileCannotBeNull";
	public static final String ERROR_COMPANY_CANNOT_BE_NULL = "BayunErrorCompanyNameCannotBeNull";
	public static final String ERROR_INVALID_COMPANY_NAME = "BayunErrorInvalidCompanyName";
	public static final String ERROR_COMPANY_EMPLOYEE_ID_CANNOT_BE_NULL = "BayunErrorCompanyEmployeeIdCannotBeNull";
	public static final String ERROR_GROUP_ID_CANNOT_BE_NULL = "BayunErrorGroupIdCannotBeNull";
	/**
	 * This is distinct from the employee code further down, whose value adds InGivenCompany, so
	 * the two must not be treated as one.
	 */
	public static final String ERROR_EMPLOYEE_DOESNT_EXIST = "BayunErrorEmployeeDoesNotExist";
	/**
	 * The name says invalid id, but the text reports that no group exists for the given id.
	 */
	public static final String ERROR_INVALID_GROUP_ID = "BayunErrorGroupDoesNotExistsForGroupId";
	/**
	 * The name speaks of not belonging, but the value reads as the employee not existing for the
	 * group id.
	 */
	public static final String ERROR_EMPLOYEE_DOESNT_BELONG_TO_GROUP = "BayunErrorEmployeeDoesNotExistForGroupId";
	public static final String ERROR_MEMBER_EXISTS_IN_GROUP = "BayunErrorMemberAlreadyExistsInGroup";
	public static final String ERROR_CANNOT_JOIN_PRIVATE_GROUP = "BayunErrorCannotJoinPrivateGroup";
	/**
	 * Unlike the others, this value starts with Bayun followed directly by GroupType, without the
	 * word Error.
	 */
	public static final String ERROR_GROUP_TYPE_CANNOT_BE_NULL = "BayunGroupTypeCannotBeNull";
	public static final String ERROR_NO_INPUT_JSON = "BayunErrorNoInputJSON";
	public static final String ERROR_NO_KEY_FORMAT_HASHMAP = "BayunErrorNoKeyFormatHashmap";
	public static final String ERROR_KEY_NOT_FOUND_IN_JSON = "BayunErrorKeyNotFoundInJSON";
	public static final String ERROR_DEVICE_PASSCODE_NOT_SET = "BayunErrorDevicePasscodeNotSet";
	public static final String ERROR_REAUTHENTICATION_NEEDED = "BayunErrorReauthenticationNeeded";
	public static final String ERROR_DEVICE_AUTHENTICATION_REQUIRED = "BayunErrorDeviceAuthenticationRequired";
	/**
	 * The value writes Atleast as one word, unlike the constant name.
	 */
	public static final String ERROR_AT_LEAST_THREE_ANSWERS_REQUIRED = "BayunErrorAtleastThreeAnswersRequired";
	public static final String ERROR_INCORRECT_ANSWERS = "BayunErrorOneOrMoreIncorrectAnswers";
	public static final String ERROR_COMBINING_PARTS = "BayunErrorCombiningParts";
	public static final String ERROR_DUPLICATE_ENTRY_CREATED ="BayunErrorDuplicateEntry";
	public static final String ERROR_EMPLOYEE_NOT_EXISTS = "BayunErrorEmployeeDoesNotExistsInGivenCompany";
	public static final String ERROR_COMPANY_NOT_EXISTS = "BayunErrorCompanyDoesNotExist";
	public static final String ERROR_INVALID_APP_SECRET = "BayunErrorInvalidAppSecret";

}
