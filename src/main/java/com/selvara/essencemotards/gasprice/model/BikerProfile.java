/*
 * Holds one motorcyclist profile as four strings, loads the full set of profiles once from the
 * JSON raw resource biker_profiles, and resolves matching drawables and a localized label from app
 * resources by building resource names from those strings. getAllBikerProfiles parses the resource
 * under a static lock and caches the list for the process; a call with a null context just returns
 * whatever is cached. Images are fetched lazily per instance and kept in fields, falling back to
 * default drawables when no resource matches. Parceling carries only the four strings, so a
 * restored profile resolves its images again on first use.
 */
package com.selvara.essencemotards.gasprice.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvara.essencemotards.R;
import com.selvara.logutils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A class to store information about a motorcyclist.
 */
public class BikerProfile implements Parcelable {

    // Data (res/raw/biker_profiles)
    private String bikerType = null;
    private String bikeType = null;
    private String genre = null;
    private String bikerDescription = null;

    // Images (drawable)
    private Drawable artworkImage = null;
    /**
     * This field, artworkImage and bikerTypeDarkIconImage are per-instance caches filled on first
     * request and left out of the parcel.
     */
    private Drawable bikerTypeIconImage = null;
    private Drawable bikerTypeDarkIconImage = null;

    // Parcelable
    public BikerProfile(Parcel in) {
        // Sized to exactly the four strings writeToParcel writes; the count and order here must
        // stay in step with it.
        String[] data = new String[4];

        in.readStringArray(data);

        this.bikerType = data[0];
        this.bikeType = data[1];
        this.genre = data[2];
        this.bikerDescription = data[3];
    }

    /**
     * Instanciate a new BikerProfile.
     *
     * @param bikerType
     * @param bikeType
     * @param genre
     * @param bikerDescription
     */
    public BikerProfile(String bikerType, String bikeType, String genre, String bikerDescription) {
        this.bikerType = bikerType;
        this.bikeType = bikeType;
        this.genre = genre;
        this.bikerDescription = bikerDescription;
    }

    public final String getGenre() {
        return genre;
    }

    public final String getBikerType() {
        return bikerType;
    }

    public final String getBikeType() {
        return bikeType;
    }

    public final void setGenre(String genre) {
        this.genre = genre;
    }

    public final void setBikerType(String bikerType) {
        this.bikerType = bikerType;
    }

    public final void setBikeType(String bikeType) {
        this.bikeType = bikeType;
    }

    /**
     * Returns the artwork for this profile's combination of biker type, bike type and genre,
     * resolving it once per instance. Example: bikerType "a", bikeType "b", genre "c" looks up the
     * drawable "profile_artwork_a_b_c_320x320".
     */
    public Drawable getArtworkImage(Context context) {
        if (artworkImage == null) {

            /**
             * We build a key/reference to the corresponding resource
             * in the res/drawable folder.
             */
            String imageName = "profile_artwork_".concat(bikerType).concat("_").concat(bikeType).concat("_").concat(genre).concat("_320x320");
            // getIdentifier returns 0 when no drawable has that name, which selects the default
            // artwork below.
            int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

            /**
             * If there is no image, we display the default, not sorted image.
             */
            if (drawableId == 0) {
                artworkImage = context.getResources().getDrawable(R.drawable.profile_artwork_default_320x320);
            } else {
                artworkImage = context.getResources().getDrawable(drawableId);
            }
        }

        return artworkImage;
    }

    /**
     * Same lookup pattern keyed only on bikerType: "a" gives "settings_a_icn_30x30", otherwise the
     * generic biker icon is used.
     */
    public Drawable getBikerTypeIconImage(Context context) {
        if (bikerTypeIconImage == null) {
            String imageName = "settings_".concat(bikerType).concat("_icn_30x30");
            int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            if (drawableId == 0) {
                bikerTypeIconImage = context.getResources().getDrawable(R.drawable.settings_biker_icn_30x30);
            } else {
                bikerTypeIconImage = context.getResources().getDrawable(drawableId);
            }
        }
        return bikerTypeIconImage;
    }

    /**
     * Dark variant of the icon lookup: "a" gives "settings_a_dark_icn_30x30", otherwise the
     * generic dark icon is used.
     */
    public Drawable getBikerTypeDarkIconImage(Context context) {
        if (bikerTypeDarkIconImage == null) {
            String imageName = "settings_".concat(bikerType).concat("_dark_icn_30x30");
            int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            if (drawableId == 0) {
                bikerTypeDarkIconImage = context.getResources().getDrawable(R.drawable.settings_biker_dark_icn_30x30);
            } else {
                bikerTypeDarkIconImage = context.getResources().getDrawable(drawableId);
            }
        }
        return bikerTypeDarkIconImage;
    }

    /**
     * bikerType is used verbatim as the name of a string resource, so each biker type value needs
     * a string entry of that exact name.
     */
    public String getLocalizedBikerType(Context context) {
        // Localization string
        int stringId = context.getResources().getIdentifier(bikerType, "string", context.getPackageName());
        return context.getResources().getString(stringId);
    }

    public String getBikerDescription(Context context) {
        return bikerDescription;
    }

    /**
     * Provide all biker profiles.
     *
     * @param context
     * @return The list of all the biker profiles.
     */
    final public static List<BikerProfile> getAllBikerProfiles(Context context) {
        // A null context cannot load anything, so the cache is returned as is, outside the lock;
        // it stays null until a load with a context has succeeded.
        if (context == null) {
            // Return the cached value
            return allBikerProfiles;
        }

        // The static lock makes concurrent first calls parse the resource once; later callers get
        // the cached list.
        synchronized (sync) {
            if (allBikerProfiles == null) {
                try {
                    // Read the JSON raw resource 'biker_profiles'
                    InputStream is = context.getResources().openRawResource(R.raw.biker_profiles);

                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));

                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    streamReader.close();

                    // The resource must hold a top-level JSON array of profile objects.
                    JSONArray profiles = (JSONArray) new JSONTokener(responseStrBuilder.toString()).nextValue();

                    List<BikerProfile> tempBikerProfiles = new ArrayList<BikerProfile>();
                    for (int objectIdx = 0; objectIdx < profiles.length(); objectIdx++) {
                        JSONObject jsonObject = profiles.getJSONObject(objectIdx);

                        // optString yields an empty string for a missing key, so none of the four
                        // fields come out null; the description is read from the key "summary".
                        BikerProfile profile = new BikerProfile(jsonObject.optString("bikerType"),
                                jsonObject.optString("bikeType"),
                                jsonObject.optString("genre"),
                                jsonObject.optString("summary"));

                        tempBikerProfiles.add(profile);
                    }

                    // The cache is set only after every entry has parsed, so a failure leaves it
                    // null and the next call with a context tries again.
                    allBikerProfiles = tempBikerProfiles;

                } catch (IllegalStateException es) {
                    // Load errors are logged rather than thrown; the caller then receives null.
                    Log.e(BikerProfile.class.getName(), es.getLocalizedMessage());
                } catch (IOException eio) {
                    Log.e(BikerProfile.class.getName(), eio.getLocalizedMessage());
                } catch (JSONException ej) {
                    Log.e(BikerProfile.class.getName(), ej.getLocalizedMessage());
                }
            }
            return allBikerProfiles;
        }
    }

    // Cached profiles
    private static final Object sync = new Object();
    /**
     * Shared by all callers: each successful call returns this same list instance.
     */
    private static List<BikerProfile> allBikerProfiles = null;

    // Parcelable implementation
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the four strings travel; the order here is the order the Parcel constructor reads
        // back.
        dest.writeStringArray(new String[]{
                this.bikerType,
                this.bikeType,
                this.genre,
                this.bikerDescription
        });
    }

    public static final Parcelable.Creator<BikerProfile> CREATOR = new Parcelable.Creator<BikerProfile>() {

        @Override
        public BikerProfile createFromParcel(Parcel in) {
            return new BikerProfile(in);
        }

        @Override
        public BikerProfile[] newArray(int size) {
            return new BikerProfile[size];
        }
    };

}
