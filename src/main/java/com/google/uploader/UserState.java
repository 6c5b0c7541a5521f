/*
 * Keeps the uploader's lasting settings in the Preferences user node for this package, with one
 * shared instance handed out by getIt. The remembered email is read once when the instance is
 * built, and setLogin then updates both the field and the stored copy. setUpload writes five keys
 * that describe the upload under way, and clearUpload removes those same five keys.
 */
package com.google.uploader;

import java.util.prefs.Preferences;

/**
 * What the window keeps across runs, in the user's Preferences: the email while "Remember
 * Email" is ticked, the options, and the file whose upload is under way. The password is held
 * for this run only.
 */
public class UserState {

    /**
     * Built on the first getIt call, and every later call returns this same instance.
     */
    private static UserState it;

    private static final String NAME = "name";
    private static final String REMEMBER_LOGIN = "rememberLogin";
    private static final String DESTINATION = "destination";
    private static final String REMOVE_FROM_TABLE = "removeFromTable";
    private static final String OVERWRITE_ON_SERVER = "overwriteOnServer";
    private static final String PATHNAME = "pathname";
    private static final String FILE_LENGTH = "fileLength";
    private static final String FILE_DATE = "fileDate";
    private static final String FILE_MD5 = "fileMd5";
    private static final String FILE_OFFSET = "fileOffset";

    private final Preferences prefs = Preferences.userNodeForPackage(UserState.class);
    /**
     * Read once at construction, so it is null when no email was remembered on an earlier run.
     */
    private String name = prefs.get(NAME, null);
    private String password;

    public static UserState getIt() {
	if (it == null)
	    it = new UserState();
	return it;
    }

    public String getName() {
	return name;
    }

    public String getPassword() {
	return password;
    }

    public boolean isRememberLogin() {
	return prefs.getBoolean(REMEMBER_LOGIN, false);
    }

    /**
     * The name and password stay in the fields for this run even when rememberLogin is false,
     * because only the stored copy of the name is removed.
     */
    public void setLogin(String name, String password, boolean rememberLogin) {
	this.name = name;
	this.password = password;
	prefs.putBoolean(REMEMBER_LOGIN, rememberLogin);
	if (rememberLogin)
	    prefs.put(NAME, name);
	else
	    prefs.remove(NAME);
    }

    public String getDestination() {
	return prefs.get(DESTINATION, "");
    }

    public boolean isRemoveFromTable() {
	return prefs.getBoolean(REMOVE_FROM_TABLE, false);
    }

    public boolean isOverwriteOnServer() {
	return prefs.getBoolean(OVERWRITE_ON_SERVER, false);
    }

    public void setOptions(String destination, boolean removeFromTable, boolean overwriteOnServer) {
	prefs.put(DESTINATION, destination);
	prefs.putBoolean(REMOVE_FROM_TABLE, removeFromTable);
	prefs.putBoolean(OVERWRITE_ON_SERVER, overwriteOnServer);
    }

    /**
     * The file whose upload is under way, or null when there is none.
     */
    public String getPathname() {
	return prefs.get(PATHNAME, null);
    }

    public long getFileLength() {
	return prefs.getLong(FILE_LENGTH, 0);
    }

    public long getFileDate() {
	return prefs.getLong(FILE_DATE, 0);
    }

    public String getFileMd5() {
	return prefs.get(FILE_MD5, null);
    }

    public long getFileOffset() {
	return prefs.getLong(FILE_OFFSET, 0);
    }

    /**
     * Preferences.put throws NullPointerException on a null value, so pathname and md5 must be
     * non-null here.
     */
    public void setUpload(String pathname, long length, long date, String md5, long offset) {
	prefs.put(PATHNAME, pathname);
	prefs.putLong(FILE_LENGTH, length);
	prefs.putLong(FILE_DATE, date);
	prefs.put(FILE_MD5, md5);
	prefs.putLong(FILE_OFFSET, offset);
    }

    /**
     * Once all five keys are gone, getPathname and getFileMd5 return null and the three long
     * getters return 0.
     */
    public void clearUpload() {
	prefs.remove(PATHNAME);
	prefs.remove(FILE_LENGTH);
	prefs.remove(FILE_DATE);
	prefs.remove(FILE_MD5);
	prefs.remove(FILE_OFFSET);
    }
}
