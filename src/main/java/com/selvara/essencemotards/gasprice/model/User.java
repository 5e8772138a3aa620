/*
 * Holds one user's preferred gas type and biker profile and keeps them in the default
 * SharedPreferences under keys that include the user name. The constructor sets an SP95 default
 * and then calls restore, which overrides each value that has a stored key and builds a profile
 * from the first known biker profile when none is set. Setters mark the object dirty, and save
 * writes every value back, optionally starts a service intent carrying the profile and gas type,
 * and clears the flag. getDefaultUser hands out one process-wide instance, built with the context
 * of its first caller.
 */
package com.selvara.essencemotards.gasprice.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvara.essencemotards.gasprice.service.contract.UserUpdateContract;

/**
 * Contains data and rules related to a typical user
 * 
 * 
 */
public class User {

    private static final Object sync = new Object();
    /**
     * Volatile so the unlocked check in getDefaultUser sees a fully built instance; sync is the
     * lock for the slow path that creates it.
     */
    private static volatile User defaultUser = null;
    private BikerProfile userProfile = null;
    private String name = null;
    private GasTypeEnum preferedGasType = null;
    /**
     * Starts true, so a new user counts as unsaved even when every value came from preferences,
     * until save clears it.
     */
    private boolean dirty = true;
    private Context context = null;

    private static final String USER_PREFS_GAS_TYPE =  "USER_PREFS_GAS_TYPE";
    private static final String USER_PREFS_BIKER_TYPE =  "USER_PREFS_BIKER_TYPE";
    private static final String USER_PREFS_BIKE_TYPE =  "USER_PREFS_BIKE_TYPE";
    private static final String USER_PREFS_GENRE =  "USER_PREFS_GENRE";
    private static final String USER_PREFS_ON_BOARDING_DONE =  "USER_PREFS_ON_BOARDING_DONE";
    
    private static final String USER_VERSION = "1.0";
    
    public User(final String name, Context context) {
        this.context = context;
        this.name = name;
        // Only a fallback: restore, called next, replaces it when a gas type key is stored.
        preferedGasType = GasTypeEnum.SP95;
        restore();
    }

    /**
     * Getter of the user profile
     * 
     * @return BikerProfile
     */
    public BikerProfile getUserProfile() {
        // Builds a new BikerProfile from the fields of the first entry, so the setters that
        // restore applies change this object and not the list entry.
        if (userProfile == null) {
            // the first known profile is used by default
            BikerProfile defaultProfile = BikerProfile.getAllBikerProfiles(context).get(0);
            userProfile = new BikerProfile(defaultProfile.getBikerType(), defaultProfile.getBikeType(), defaultProfile.getGenre(), defaultProfile.getBikerDescription(context));
        }
        return userProfile;
    }
    
    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    public final GasTypeEnum getPreferedGasType() {
        return preferedGasType;
    }

    public String getLocalizedPreferedGasTypeDescription(Context context) {
        // data localisees
        int resourceId = context.getResources().getIdentifier("selected" + "_" + preferedGasType.toString() + "_description", "string", context.getPackageName());
        return context.getResources().getString(resourceId);
    }

    public String getLocalizedPreferedGasTypeTitle(Context context) {
        // data localisees
        int resourceId = context.getResources().getIdentifier("selected" + "_" + preferedGasType.toString() + "_title", "string", context.getPackageName());
        return context.getResources().getString(resourceId);
    }

    public final void setPreferedGasType(GasTypeEnum preferedGasType) {
        // Flags dirty only on a real change, so setting the same value again leaves an already
        // saved user clean.
        if (this.preferedGasType != preferedGasType) {
            dirty = true;
            this.preferedGasType = preferedGasType;
        }
    }

    /**
     * Double-checked creation: the unlocked read serves later calls, and the second null test
     * inside the lock stops two threads from each creating a user; a context passed after the
     * first call is ignored.
     */
    public static User getDefaultUser(Context ctx) {
        if (defaultUser != null) {
            return defaultUser;
        }
        synchronized (sync) {
            if (defaultUser == null) {
                defaultUser= new User("DefaultUser", ctx);
            }
            return defaultUser;
        }
    }

    /**
     * @return the dirty
     */
    public boolean isDirty() {
        return dirty;
    }
    

    /**
     * mark the object as dirty.
     */
    public void setDirty() {
        dirty = true;
    }

    private String getPreferenceKey(String key) {
        // The key holds the user name and USER_VERSION, e.g.
        // "com.selvara.essencemotards.user.DefaultUser.1.0.USER_PREFS_GENRE". Changing either
        // one stops earlier values from being found.
        return "com.selvara.essencemotards.user." + name + "." + USER_VERSION + "." + key;
    }
    
    private void restore() {
        // Each stored value is applied only if its key exists, so values never saved keep their
        // defaults.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getPreferenceKey(USER_PREFS_GAS_TYPE);
        if (prefs.contains(key)) {
           String gasTypeAsString = prefs.getString(key, null);
           preferedGasType = GasTypeEnum.fromModelType(gasTypeAsString);
        };
        // Ensures a profile exists before the stored biker type, bike type and genre are written
        // into it.
        if (userProfile == null) {
            userProfile = getUserProfile();
        }
        key = getPreferenceKey(USER_PREFS_BIKER_TYPE);
        if (prefs.contains(key))
            userProfile.setBikerType(prefs.getString(key, null));

        key = getPreferenceKey(USER_PREFS_BIKE_TYPE);
        if (prefs.contains(key))
            userProfile.setBikeType(prefs.getString(key, null));

        key = getPreferenceKey(USER_PREFS_GENRE);
        if (prefs.contains(key))
            userProfile.setGenre(prefs.getString(key, null));        
    }
    
    /**
     * @param saveOnServer
     *            if true dispatch an IntentService to persist on remote server
     */
    public void save(boolean saveOnServer) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A null gas type is passed as a null string, which SharedPreferences treats as removing
        // the key, so restore then keeps SP95.
        editor.putString(getPreferenceKey(USER_PREFS_GAS_TYPE), preferedGasType == null ? null : preferedGasType.toString());
        editor.putString(getPreferenceKey(USER_PREFS_BIKER_TYPE), userProfile.getBikerType());
        editor.putString(getPreferenceKey(USER_PREFS_BIKE_TYPE), userProfile.getBikeType());
        editor.putString(getPreferenceKey(USER_PREFS_GENRE), userProfile.getGenre());
        // commit writes synchronously, so the values are on disk before the server intent is
        // started.
        editor.commit();
        
        if (saveOnServer) {
            UserUpdateContract c = new UserUpdateContract(userProfile, preferedGasType);
            Intent intent = c.toIntent(context);
            context.startService(intent);
        }
        
        // Cleared once the service has been started, without waiting for the server's result.
        dirty = false;
    }
    
    public void setOnBoardingDone(boolean isDone) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the bare key rather than getPreferenceKey, so the flag is shared by every user name
        // and version.
        editor.putBoolean(USER_PREFS_ON_BOARDING_DONE, isDone);        
        editor.commit();
    }
    
    public boolean isOnBoardingDone() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false.
        return prefs.contains(USER_PREFS_ON_BOARDING_DONE) && prefs.getBoolean(USER_PREFS_ON_BOARDING_DONE, false);
    }
    
    /**
     * @param userProfile the userProfile to set
     */
    public final void setUserProfile(BikerProfile userProfile) {
        this.userProfile = userProfile;
        // Marks dirty unconditionally, even when the same profile is set again.
        dirty = true;
    }
    
}
