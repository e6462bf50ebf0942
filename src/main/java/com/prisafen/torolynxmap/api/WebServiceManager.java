/*
 * Wraps the remote map service for the app as one shared object: each public method issues an
 * asynchronous request through ToroApiClient's API and answers through one of three callback
 * interfaces. Login and ping both end by fetching the map status, which stores a has-map flag in
 * AppPreferences before completing. The fetch methods pass returned JSON arrays to model-object
 * saveAll imports, often with a condition map built from the parent record, and complete only
 * after the import reports back. Stations and locations guard against overlapping requests with
 * in-progress flags and chained pending callbacks, and locations are requested only after a
 * stations fetch completes. Failures go through logError, which clears the stored token on HTTP
 * 401, and command replies of 1 become true.
 */
package com.prisafen.torolynxmap.api;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.bitsuites.database.modelobjects.ImportableModelObject;
import com.bitsuites.database.modelobjects.ModelObject;
import com.bitsuites.scheduling.Scheduler;
import com.google.gson.JsonArray;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.database.modelobjects.Area;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.GlobalCommand;
import com.prisafen.torolynxmap.database.modelobjects.Group;
import com.prisafen.torolynxmap.database.modelobjects.Hole;
import com.prisafen.torolynxmap.database.modelobjects.Location;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Satellite;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/**
 * Keeps no data beyond the two in-progress flags and two pending callbacks used by fetchStations
 * and fetchLocations; every other method keeps its state in locals captured by its anonymous
 * Retrofit and import callbacks.
 */
public class WebServiceManager {

    /**
     * Reports failure outcomes: unauthorized is true after an HTTP 401, networkError after a
     * Retrofit network-kind error; both false means some other failure or a rejected argument such
     * as a null course.
     */
    public interface StatusCallback {
        void onStatus(boolean unauthorized, boolean networkError);
    }

    /**
     * Success ends in onComplete and failure in onStatus, with one exception: fetchMapStatus calls
     * onComplete even when its request fails, so login and ping callers reach onComplete in that
     * case too.
     */
    public interface CompletionCallback extends StatusCallback {
        void onComplete();
    }

    /**
     * onResult carries the server's answer to a command, true only when the numeric reply is 1.
     */
    public interface BooleanCallback extends StatusCallback {
        void onResult(boolean result);
    }

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static WebServiceManager instance;
    /**
     * Set while a stations request and its import run; cleared on every completion, null-body and
     * failure path of that request.
     */
    private boolean stationsInProgress = false;
    private boolean locationsInProgress = false;
    // Callers arriving while a request is running are notified when it finishes
    private CompletionCallback pendingStationsCallback = null;
    /**
     * Receives chained callbacks from fetchLocations while a locations fetch runs; reset to null
     * together with locationsInProgress.
     */
    private CompletionCallback pendingLocationsCallback = null;

    /**
     * Private so that getInstance is the only way to obtain the manager, which keeps the
     * in-progress flags shared by all callers.
     */
    private WebServiceManager() {
    }

    /**
     * Lazy initialisation without locking: the first call creates the instance and every later
     * call returns that same object.
     */
    public static WebServiceManager getInstance() {
        if (instance == null) {
            instance = new WebServiceManager();
        }
        return instance;
    }

    /**
     * A callback that hands each result to first, then to second. With no first, second alone.
     */
    private static CompletionCallback chain(final CompletionCallback first, final CompletionCallback second) {
        if (first == null) {
            return second;
        }
        // Chaining repeatedly nests wrappers: with callers A, B and C queued, the result is
        // chain(chain(A, B), C), which notifies A, B and C in arrival order.
        return new CompletionCallback() {
            @Override
            public void onComplete() {
                first.onComplete();
                second.onComplete();
            }

            @Override
            public void onStatus(boolean unauthorized, boolean networkError) {
                first.onStatus(unauthorized, networkError);
                second.onStatus(unauthorized, networkError);
            }
        };
    }

    /**
     * Turns a Retrofit failure into the two status flags and always logs it first. Without a
     * response the status stays 0, so a network failure logs as code 0. The network kind is tested
     * first, so a network error is never also reported as unauthorized.
     */
    private void logError(String summary, RetrofitError error, StatusCallback callback) {
        boolean unauth = false;
        boolean networkError = false;
        int status = 0;

        if (error.getResponse() != null) {
            status = error.getResponse().getStatus();
        }

        Log.e("WebService", summary + ": "+ Integer.toString(status) + " " + error);

        if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
            networkError = true;
        }
        else if (status == 401) {
            unauth = true;
            AppPreferences.setToken(null);
            ToroApiClient.setAuthToken(null);
        }

        // A null callback means the failure is only logged, which is how fetchMapStatus uses this.
        if (callback != null) {
            callback.onStatus(unauth, networkError);
        }
    }

    /**
     * Sends device details plus Base64-encoded credentials; on success stores the returned token
     * and then chains into fetchMapStatus, so the caller's onComplete fires only after the has-map
     * flag is updated. Login failures reach the caller through onStatus.
     */
    public void login(String username, String password, CompletionCallback callback) {
        final Date start = new Date();

        // For user a and password b this is a:b, which is then Base64-encoded below as UTF-8
        // bytes.
        String creds = username + ":" + password;
        final Map<String, String> map = new HashMap<String, String>();
        map.put("AppName", "Lynx Map");
        map.put("AppVersion", "1.2.1");
        map.put("DeviceID", AppPreferences.getLocalDeviceId());
        map.put("DeviceName", Build.MODEL);
        map.put("DevicePlatform", "Android");
        map.put("DevicePlatformVersion", Integer.toString(Build.VERSION.SDK_INT));

        // UTF-8 support is guaranteed on the platform, so the catch is not expected to run; if it
        // did, the map would be sent without a Credentials entry.
        try {
            map.put("Credentials", Base64.encodeToString(creds.getBytes("UTF-8"), Base64.DEFAULT));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Retrofit delivers each answer to exactly one of success or failure; success just
        // forwards to the helper method below.
        ToroApiClient.getApi().login(map, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                handleLoginResponse(s, response);
            }

            public void handleLoginResponse(String token, Response response) {
                Date end = new Date();

                // Every double quote is removed, so a body that arrives as a quoted JSON string
                // such as "abc" is stored as abc.
                token = token.replaceAll("\"", "");
                AppPreferences.setToken(token);
                ToroApiClient.setAuthToken(token);

                // The caller's callback is handed on here, so login completes only when the map
                // status request finishes.
                fetchMapStatus(callback);

                // end was taken when the response arrived, before the token was stored, so the
                // logged API time excludes this local work.
                logTiming("Login", start, end, null);
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Login", error, callback);
            }
        });
    }

    /**
     * Checks the current token against the server; success leads into fetchMapStatus exactly as
     * login does, while a 401 failure clears the token through logError.
     */
    public void ping(CompletionCallback callback) {

        final Date start = new Date();

        ToroApiClient.getApi().ping(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                handlePing(response, response2);
            }

            public void handlePing(Response body, Response response) {
                Date end = new Date();

                fetchMapStatus(callback);

                logTiming("Ping Token", start, end, null);
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Ping Token", error, callback);
            }
        });
    }

    /**
     * Loads a saved token into the API client without contacting the server and returns false when
     * none is saved. ping can then confirm whether the restored token is still accepted.
     */
    public boolean restoreToken() {
        String token = AppPreferences.getToken();

        if (token != null) {
            ToroApiClient.setAuthToken(token);
            return true;
        }
        return false;
    }

    /**
     * Clears the token and the has-map flag, then deletes all locally stored records through
     * clearDatabase; no server request is made.
     */
    public void logout() {
        AppPreferences.setToken(null);
        ToroApiClient.setAuthToken(null);
        AppPreferences.setHasMap(false);
        clearDatabase();
    }

    /**
     * Deletes all rows of eight model types, calling deleteAll on a fresh instance of each type in
     * turn.
     */
    public void clearDatabase() {
        new GlobalCommand().deleteAll();
        new Course().deleteAll();
        new Hole().deleteAll();
        new Area().deleteAll();
        new Group().deleteAll();
        new Satellite().deleteAll();
        new Station().deleteAll();
        new Location().deleteAll();
    }

    /**
     * Asks the server whether a map exists and stores the answer as the has-map flag. A failure is
     * logged without a callback and the caller still gets onComplete, never onStatus, so the
     * caller is not told about unauthorized or network failures here.
     */
    public void fetchMapStatus(CompletionCallback callback) {
        final Date start = new Date();

        ToroApiClient.getApi().map(new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                handleMapStatus(s, response);
            }

            public void handleMapStatus(String value, Response response) {

                Date end = new Date();

                // Only the text true, in any case and with surrounding whitespace trimmed, sets
                // the flag; any other reply, for example false or 1, clears it.
                AppPreferences.setHasMap(value.trim().equalsIgnoreCase("true"));

                if (callback != null) {
                    callback.onComplete();
                }

                logTiming("Get Map", start, end, null);
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Map Status", error, null);

                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Requests all courses and imports them with Course.saveAll without a condition map; the
     * callback fires only after the import reports completion, or at once when the body is null.
     */
    public void fetchCourses(CompletionCallback callback) {
        final Date start = new Date();

        ToroApiClient.getApi().courses(new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleCourses(jsonElems, response);
            }

            public void handleCourses(JsonArray jsonElems, Response response) {

                // finishedAPI marks the end of the network request, so logTiming can separate API
                // time from the import time measured until end.
                final Date finishedAPI = new Date();

                // A null body skips the import but still completes, so callers are not left
                // waiting.
                if (jsonElems != null) {
                    new Course().saveAll(jsonElems, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }

                            logTiming("Get Courses", start, finishedAPI, end);
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onComplete();
                    }

                    logTiming("Get Courses", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Courses", error, callback);
            }
        });
    }

    /**
     * Requests the holes of one course and imports them, giving saveAll a condition map holding
     * that course's courseID. A null course is answered with onStatus(false, false) and no request
     * is sent.
     */
    public void fetchHoles(final Course course, final CompletionCallback callback) {
        final Date start = new Date();

        if (course == null) {
            Log.e("WebService", "Tired to get holes without a valid course");
            if (callback != null) {
                callback.onStatus(false, false);
            }
            return;
        }

        ToroApiClient.getApi().holes(course.courseID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleHoles(jsonElems, response);
            }

            public void handleHoles(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    Map<String, Object> condMap = new HashMap<String, Object>();
                    condMap.put("courseID", course.courseID);

                    new Hole().saveAll(jsonElems, condMap, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            logTiming("Get Holes", start, finishedAPI, end);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    logTiming("Get Holes", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Holes", error, callback);
            }
        });
    }

    /**
     * Same pattern one level down: areas are requested by holeID and imported with holeID in the
     * condition map, and a null hole is answered with onStatus(false, false) without a request.
     */
    public void fetchAreas(final Hole hole, final CompletionCallback callback) {
        final Date start = new Date();

        if (hole == null) {
            Log.e("WebService", "Tired to get areas without a valid course");
            if (callback != null) {
                callback.onStatus(false, false);
            }
            return;
        }

        ToroApiClient.getApi().areas(hole.holeID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleAreas(jsonElems, response);
            }

            public void handleAreas(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    Map<String, Object> condMap = new HashMap<String, Object>();
                    condMap.put("holeID", hole.holeID);

                    new Area().saveAll(jsonElems, condMap, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            logTiming("Get Areas", start, finishedAPI, end);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    logTiming("Get Areas", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Areas", error, callback);
            }
        });
    }

    /**
     * Requests the stations of one area by areaID, but the import's condition map holds areaName
     * and holeNum instead of IDs. area is read before the request and hole only when a body
     * arrives, so callers must pass a non-null area.
     */
    public void fetchAreaStations(final Area area, final Hole hole, final CompletionCallback callback) {
        final Date start = new Date();

        ToroApiClient.getApi().areaStations(area.areaID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleAreaStations(jsonElems, response);
            }

            public void handleAreaStations(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    Map<String, Object> condMap = new HashMap<String, Object>();
                    condMap.put("areaName", area.areaName);
                    condMap.put("holeNum", hole.holeNum);

                    new Station().saveAll(jsonElems, condMap, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            logTiming("Get Area Stations", start, finishedAPI, end);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    logTiming("Get Area Stations", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Stations", error, callback);
            }
        });
    }

    /**
     * Requests the groups of a course and imports them with courseID in the condition map; a null
     * course is handled as in fetchHoles.
     */
    public void fetchGroups(final Course course, final CompletionCallback callback) {
        final Date start = new Date();

        if (course == null) {
            Log.e("WebService", "Tired to get groups without a valid course");
            if (callback != null) {
                callback.onStatus(false, false);
            }
            return;
        }

        ToroApiClient.getApi().groups(course.courseID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleGroups(jsonElems, response);
            }

            public void handleGroups(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    Map<String, Object> condMap = new HashMap<String, Object>();
                    condMap.put("courseID", course.courseID);

                    new Group().saveAll(jsonElems, condMap, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            logTiming("Get Groups", start, finishedAPI, end);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    logTiming("Get Groups", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Groups", error, callback);
            }
        });
    }

    /**
     * Requests the satellites of one group and imports them with groupID in the condition map;
     * group must be non-null because its groupID is read before the request is made.
     */
    public void fetchSatellites(final Group group, final CompletionCallback callback) {
        final Date start = new Date();

        ToroApiClient.getApi().satellites(group.groupID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleSatellites(jsonElems, response);
            }

            public void handleSatellites(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    Map<String, Object> condMap = new HashMap<String, Object>();
                    condMap.put("groupID", group.groupID);

                    new Satellite().saveAll(jsonElems, condMap, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            logTiming("Get Satellites", start, finishedAPI, end);
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    logTiming("Get Satellites", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Satellites", error, callback);
            }
        });
    }

    /**
     * Requests the stations of one satellite and imports them without a condition map, the same
     * saveAll form fetchStations uses; satellite must be non-null because its ID is read at once.
     */
    public void fetchSatelliteStations(final Satellite satellite, final CompletionCallback callback) {
        final Date start = new Date();

        ToroApiClient.getApi().satelliteStations(satellite.satelliteID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleSatelliteStations(jsonElems, response);
            }

            public void handleSatelliteStations(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    new Station().saveAll(jsonElems, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            logTiming("Get Satellite Stations", start, finishedAPI, end);
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    logTiming("Get Satellite Stations", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Get Stations", error, callback);
            }
        });
    }

    /**
     * Requests every station of a course and imports them, broadcasting
     * StationsUpdatedNotification locally before notifying the direct caller and then the queued
     * callers. Only one stations request runs at a time, and fetchLocations depends on this by
     * starting with a call here.
     */
    public void fetchStations(final Course course, final CompletionCallback callback) {

        // The in-progress check comes before the null-course check, so any call made while a fetch
        // runs is queued, even one with a null course. Every waiting caller is told, in turn.
        if (stationsInProgress) {
            if (callback != null) {
                pendingStationsCallback = chain(pendingStationsCallback, callback);
            }
            return;
        }

        final Date start = new Date();

        if (course == null) {
            Log.e("WebService", "Tired to get stations without a valid course");
            if (callback != null) {
                callback.onStatus(false, false);
            }
            return;
        }

        // Set only after the null check, so a null course never blocks later fetches.
        stationsInProgress = true;

        ToroApiClient.getApi().stations(course.courseID, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonElems, Response response) {
                handleStations(jsonElems, response);
            }

            public void handleStations(JsonArray jsonElems, Response response) {

                final Date finishedAPI = new Date();

                if (jsonElems != null) {
                    new Station().saveAll(jsonElems, new ImportableModelObject.ImportCallback() {
                        @Override
                        public void onImportComplete() {
                            Date end = new Date();

                            // The broadcast is sent only after an import; a null body completes
                            // the callers without any broadcast.
                            Intent intent = new Intent("StationsUpdatedNotification");
                            LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(intent);

                            if (callback != null) {
                                callback.onComplete();
                            }
                            // The direct caller hears first, then the queued chain in arrival
                            // order; the flag is still set while these callbacks run and is
                            // cleared only after them.
                            if (pendingStationsCallback != null) {
                                pendingStationsCallback.onComplete();
                            }

                            pendingStationsCallback = null;
                            stationsInProgress = false;

                            logTiming("Get Stations", start, finishedAPI, end);
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    if (pendingStationsCallback != null) {
                        pendingStationsCallback.onComplete();
                    }

                    pendingStationsCallback = null;
                    stationsInProgress = false;

                    logTiming("Get Stations", start, finishedAPI, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Each side is logged separately, so one failure logs twice when both callers
                // exist and each receives onStatus; with neither callback present nothing is
                // logged.
                if (callback != null) {
                    logError("Failed to Get Stations", error, callback);
                }
                if (pendingStationsCallback != null) {
                    logError("Failed to Get Stations", error, pendingStationsCallback);
                }

                pendingStationsCallback = null;
                stationsInProgress = false;
            }
        });
    }

    /**
     * Refreshes the course's stations and then replaces its stored locations with the server's
     * list. Here the null check precedes the in-progress check, so a null course is rejected with
     * onStatus(false, false) even while a fetch runs. Later calls made during a fetch are queued
     * on pendingLocationsCallback and told when the running fetch ends.
     */
    public void fetchLocations(final Course course, final CompletionCallback callback) {

        final Date start = new Date();

        if (course == null) {
            Log.e("WebService", "Tired to get locations without a valid course");
            if (callback != null) {
                callback.onStatus(false, false);
            }
            return;
        }

        if (locationsInProgress) {
            if (callback != null) {
                pendingLocationsCallback = chain(pendingLocationsCallback, callback);
            }
            return;
        }

        locationsInProgress = true;

        // Stations are refreshed first, then the locations of the course are replaced
        fetchStations(course, new CompletionCallback() {
            @Override
            public void onComplete() {
                // Taken when stations finish; the later debug line reports stationFinished minus
                // start as the stations share of the total time.
                final Date stationFinished = new Date();

                ToroApiClient.getApi().stationLocations(course.courseID, new Callback<JsonArray>() {
                    @Override
                    public void success(JsonArray jsonElems, Response response) {
                        handleLocations(jsonElems, response);
                    }

                    public void handleLocations(final JsonArray jsonElems, Response response) {

                        final Date finishedAPI = new Date();

                        if (jsonElems != null) {
                            // Existing locations of this course are deleted before the new list is
                            // saved, and only when the server returned a body; a null body keeps
                            // the old rows. The condition is built as text, so courseID 12 gives
                            // courseID == 12.
                            new Location().deleteWhere("courseID == " + course.courseID, new ModelObject.DeleteCallback() {
                                @Override
                                public void onDeleteComplete() {
                                    // Saving starts inside the delete callback, so the delete has
                                    // finished before any new row is written.
                                    new Location().saveAll(jsonElems, new ImportableModelObject.ImportCallback() {
                                        @Override
                                        public void onImportComplete() {
                                            Date end = new Date();
                                            if (callback != null) {
                                                callback.onComplete();
                                            }
                                            // Queued callers complete after the direct caller, and
                                            // the pending slot and flag are cleared only after
                                            // both calls.
                                            if (pendingLocationsCallback != null) {
                                                pendingLocationsCallback.onComplete();
                                            }

                                            pendingLocationsCallback = null;
                                            locationsInProgress = false;

                                            logTiming("Get Locations", start, finishedAPI, end);
                                            Log.d("WebService", "Get Locations Get Stations Time Milliseconds " + (stationFinished.getTime() - start.getTime()));
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            if (callback != null) {
                                callback.onComplete();
                            }
                            if (pendingLocationsCallback != null) {
                                pendingLocationsCallback.onComplete();
                            }

                            pendingLocationsCallback = null;
                            locationsInProgress = false;

                            logTiming("Get Locations", start, finishedAPI, null);
                            Log.d("WebService", "Get Locations Get Stations Time Milliseconds " + (stationFinished.getTime() - start.getTime()));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        logError("Failed to Get Locations", error, callback);
                        if (pendingLocationsCallback != null) {
                            logError("Failed to Get Locations", error, pendingLocationsCallback);
                        }

                        pendingLocationsCallback = null;
                        locationsInProgress = false;
                    }
                });
            }

            @Override
            public void onStatus(boolean unauth, boolean networkError) {
                if (callback != null) {
                    callback.onStatus(unauth, networkError);
                }
                if (pendingLocationsCallback != null) {
                    pendingLocationsCallback.onStatus(unauth, networkError);
                }

                pendingLocationsCallback = null;
                locationsInProgress = false;
            }
        });
    }

    /**
     * Posts the command's JSON as a raw string body and maps the numeric reply to a boolean, 1
     * giving true and any other number false. Failures reach the callback as onStatus through
     * logError.
     */
    public void sendGlobalCommand(GlobalCommand command, final BooleanCallback callback) {
        final Date start = new Date();

        ToroApiClient.getApi().globalCommand(new TypedString(command.toJson()), new Callback<Number>() {
            @Override
            public void success(Number number, Response response) {
                handleGlobalResult(number, response);
            }

            public void handleGlobalResult(Number result, Response response) {
                Date end = new Date();
                boolean respbool = (result.intValue() == 1);

                if (callback != null) {
                    callback.onResult(respbool);
                }

                logTiming("Send Global Command", start, end, null);
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Send Global Command", error, callback);
            }
        });
    }

    /**
     * Type 4 commands go through sendCommandBatch, whose one combined answer reaches the callback;
     * every other type is posted as a single JSON request and answered like a global command.
     */
    public void sendManualCommand(ManualCommand command, final BooleanCallback callback) {

        // This command type is sent as a batch of separate command strings
        if (command.commandType == 4) {

            List<String> data = command.buildCommandStrings();

            sendCommandBatch(data, callback);

            return;
        }

        final Date start = new Date();

        ToroApiClient.getApi().manualCommand(new TypedString(command.toJson()), new Callback<Number>() {
            @Override
            public void success(Number number, Response response) {
                handleManualResult(number, response);
            }

            public void handleManualResult(Number result, Response response) {
                Date end = new Date();
                boolean respbool = (result.intValue() == 1);
                if (callback != null) {
                    callback.onResult(respbool);
                }

                logTiming("Send Manual Command", start, end, null);
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Failed to Send Manual Command", error, callback);
            }
        });
    }

    /**
     * Sends every string as its own request without waiting for the others, then reports once. The
     * caller gets onResult only if every request got a reply, and that result is true only when
     * every reply was 1. If any request failed, onStatus arrives instead with the flags ORed over
     * all failures. Example: replies 1, 0 and a 401 end in onStatus(true, false).
     */
    public void sendCommandBatch(List<String> cmds, final BooleanCallback callback) {

        // An empty list counts as success: onResult(true) is still delivered through the scheduled
        // task in notifyBatchResult rather than called here directly.
        if (cmds.size() == 0) {
            notifyBatchResult(true, true, false, false, callback);
            return;
        }

        // Single-element arrays act as mutable counters and flags that the anonymous callbacks
        // below can update. sendCommand ends each command in exactly one of onResult or onStatus,
        // so remaining reaches zero once per batch and the caller hears once.
        final boolean[] allBoolean = {true};
        final boolean[] result = {true};
        final boolean[] anyUnauthorized = {false};
        final boolean[] anyNetworkError = {false};

        final int[] remaining = {cmds.size()};

        for (String cmd : cmds) {
            sendCommand(cmd, new BooleanCallback() {
                @Override
                public void onResult(boolean success) {
                    // Once one reply is false the result stays false; for replies 1, 0, 1 it turns
                    // false at the second and stays so.
                    if (result[0]) {
                        result[0] = success;
                    }

                    remaining[0]--;

                    // The check follows every decrement, so whichever answer arrives last, of
                    // either kind, triggers the single report.
                    if (remaining[0] <= 0) {
                        notifyBatchResult(allBoolean[0], result[0], anyUnauthorized[0], anyNetworkError[0], callback);
                    }
                }

                @Override
                public void onStatus(boolean unauth, boolean networkError) {
                    // Any failed request switches the final report from onResult to onStatus,
                    // whatever the other replies were.
                    allBoolean[0] = false;
                    // Each flag only ever turns on, so across all failures it ends as their OR.
                    if (!anyUnauthorized[0])
                        anyUnauthorized[0] = unauth;
                    if (!anyNetworkError[0])
                        anyNetworkError[0] = networkError;

                    remaining[0]--;

                    if (remaining[0] <= 0) {
                        notifyBatchResult(allBoolean[0], result[0], anyUnauthorized[0], anyNetworkError[0], callback);
                    }
                }
            });
        }
    }

    /**
     * Hands the batch outcome to Scheduler.schedule with a delay of 0 instead of calling back
     * directly; allBoolean chooses onResult(success) when true and onStatus(unauthorized,
     * networkError) otherwise. A null callback makes the scheduled task do nothing.
     */
    public void notifyBatchResult(boolean allBoolean, boolean success, boolean unauthorized, boolean networkError, BooleanCallback callback) {
        Scheduler.schedule(0, new Scheduler.Task() {
            @Override
            public void run() {
                if (callback != null) {
                    if (allBoolean) {
                        callback.onResult(success);
                    } else {
                        callback.onStatus(unauthorized, networkError);
                    }
                }
            }
        });
    }

    /**
     * Wraps one command string in a JSON object under the key Ids, so x becomes {"Ids":"x"}, posts
     * it, and answers onResult(true) only for a reply of 1. Unlike the other senders it logs no
     * timing.
     */
    public void sendCommand(String cmd, BooleanCallback callback) {

        JSONObject cmdjson = new JSONObject();
        // put only throws for a null key or a non-finite number, so a string value is not expected
        // to reach the catch.
        try {
            cmdjson.put("Ids", cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ToroApiClient.getApi().sendCommand(new TypedString(cmdjson.toString()), new Callback<Number>() {
            @Override
            public void success(Number number, Response response) {
                handleCommandResult(number, response);
            }

            public void handleCommandResult(Number result, Response response) {
                boolean respbool = (result.intValue() == 1);
                if (callback != null) {
                    callback.onResult(respbool);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every failure reaches the callback as onStatus, which sendCommandBatch counts as
                // one finished request.
                logError("Failed to Send Command", error, callback);
            }
        });
    }

    /**
     * databaseEnd is optional. With start 0, end 300, databaseEnd 500 and now 520 ms, this logs
     * API 300, database 200, system 220 and total 520.
     */
    private void logTiming(String caller, Date start, Date end, Date databaseEnd) {
        Date now = new Date();

        // API time runs from start to end; system time from end to now, so with a database end it
        // covers the import plus the callback work, and without one only the local work after the
        // response.
        Log.d("WebService", caller + " API Time Milliseconds " + (end.getTime() - start.getTime()));
        if (databaseEnd != null) {
            Log.d("WebService", "Get Locations Database Time Milliseconds " + (databaseEnd.getTime() - end.getTime()));
        }
        Log.d("WebService", caller + " System Time Milliseconds " + (now.getTime() - end.getTime()));
        Log.d("WebService", caller + " Total Time Milliseconds " + (now.getTime() - start.getTime()));
    }
}
