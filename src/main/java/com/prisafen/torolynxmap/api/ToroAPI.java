/*
 * Declares the server calls the app makes through Retrofit. Every method is asynchronous: it
 * returns nothing and delivers its result to the Callback argument. Lookups of areas, holes,
 * groups, satellites, stations and station locations put a numeric id into the path and yield a
 * JSON array. Login posts form fields, three command calls post a JSON body and get a number back,
 * and ping sends a HEAD request.
 */
package com.prisafen.torolynxmap.api;

import com.google.gson.JsonArray;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.mime.TypedString;

public interface ToroAPI {
  /**
   * Each map entry becomes a form-encoded field of the token request, and the reply body reaches
   * the callback as a String.
   */
  @FormUrlEncoded @POST("/token")       void login(@FieldMap Map<String, String> params, Callback<String> cb);
  @GET("/Areas/{id}")                   void areas(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/Holes/{id}")                   void holes(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/Courses")                      void courses(Callback<JsonArray> cb);
  @GET("/Groups/{id}")                  void groups(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/Satellites/{id}")              void satellites(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/Stations/{id}")                void stations(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/Stations/holearea/{id}")       void areaStations(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/Stations/groupsat/{id}")       void satelliteStations(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/StationLocations/{id}")        void stationLocations(@Path("id") long id, Callback<JsonArray> cb);
  @GET("/HasMap")                       void map(Callback<String> cb);
  /**
   * The TypedString is sent unchanged as the body, and the header declares it UTF-8 JSON, so
   * callers must pass text already serialized as JSON.
   */
  @Headers({"Content-Type: application/json; charset=utf-8"})  @POST("/HhriCmd")      void sendCommand(@Body TypedString command, Callback<Number> cb);
  @Headers({"Content-Type: application/json; charset=utf-8"})  @POST("/GlobalCmd")    void globalCommand(@Body TypedString command, Callback<Number> cb);
  @Headers({"Content-Type: application/json; charset=utf-8"})  @POST("/ManualCmd")  void manualCommand(@Body TypedString command, Callback<Number> cb);
  /**
   * A HEAD reply has no body, so the callback gets the raw Response, whose status and headers are
   * all it carries.
   */
  @HEAD("/Ping")   void ping(Callback<Response> cb);
}
