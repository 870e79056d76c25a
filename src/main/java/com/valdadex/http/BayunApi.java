/*
 * Declares the key server's REST calls as a Retrofit interface; a RestAdapter from RestAdapters
 * turns it into a working client, and that adapter's interceptor adds the headers. Methods that
 * return a value run synchronously on the calling thread. Methods that take a Callback return at
 * once and deliver their result to that callback. Request bodies are HashMaps serialized as JSON,
 * except the statistics call, which sends form fields. Several calls, such as the lock box and
 * group listings, pass no identifying parameters, so they rely on the headers the adapter's
 * interceptor adds.
 */
package com.valdadex.http;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface BayunApi {

    /**
     * Both values are sent as query parameters on a GET, and the answer comes back as a flat
     * string map.
     */
    @GET("/employeePublicKey")
    HashMap<String, String> getEmployeePublicKey(@Query("companyEmployeeId") String companyEmployeeId,@Query("companyName") String companyName);

    @Headers( "Content-Type: application/json" )
    @POST("/employeeInfo")
    HashMap<String, String> getEmployeeInfo(@Body HashMap<String, String> data);

    @Headers( "Content-Type: application/json" )
    @POST("/createFirstEmployeeAndCompany")
    void createFirstEmployeeAndCompany(@Body HashMap<String, Object> data, Callback<HashMap<String,Object>> cb);

    @Headers( "Content-Type: application/json" )
    @POST("/createEmployee")
    void createEmployee(@Body HashMap<String, Object> data, Callback<HashMap<String,Object>> cb);

    @Headers( "Content-Type: application/json" )
    @POST("/createEmployeeApp")
    void createEmployeeApp(@Body HashMap<String, Object> data, Callback<HashMap<String,Object>> cb);

    @Headers( "Content-Type: application/json" )
    @POST("/authenticateEmployee")
    void authenticateEmployee(@Body HashMap<String, Object> data, Callback<HashMap<String,Object>> cb);

    /**
     * Synchronous despite being a POST: the caller blocks until the server answers, so on Android
     * it has to run off the main thread.
     */
    @Headers( "Content-Type: application/json" )
    @POST("/twofa/validateSecurityQuestions")
    HashMap<String, Object> validateSecurityQuestions(@Body HashMap<String, Object> data);

    /**
     * Form-encoded, so the two counts and the time are sent as string fields in the body rather
     * than as JSON, and the callback receives the raw Response.
     */
    @FormUrlEncoded
    @POST("/employeeStatistics")
    void postEmployeeStatistics(@Field("encryptionCount") String encryptionCount,
                            @Field("decryptionCount") String decryptionCount,
                            @Field("lastOperationTime") String lastOperationTime, Callback<Response> callback);

    /**
     * Takes no parameters, so the request carries nothing but the interceptor's headers.
     */
    @GET("/employeeLockBox")
    HashMap<String, Object> getEmployeeLockBox();

    @GET("/twofa/twoFAData")
    HashMap<String, Object> getTwoFaData();

    @Headers( "Content-Type: application/json" )
    @POST("/twofa/validatePassphrase")
    HashMap<String, String> validatePassphrase(@Body HashMap<String, String> passPhrase);

    @Headers( "Content-Type: application/json" )
    @POST("/changePassword")
    void changePassword(@Body HashMap<String, String> passwordMap, Callback<JsonElement> callback);

    @Headers( "Content-Type: application/json" )
    @POST("/employeeClientData")
    HashMap<String, Object> getEmployeeClientData(@Body HashMap<String, String> twofaIed);

    @Headers( "Content-Type: application/json" )
    @POST("/group/create")
    void createGroup(@Body HashMap<String, String> groupParams, Callback<Response> callback);

    /**
     * The response is a JSON array, and each group in it is one map of string fields.
     */
    @GET("/group/myGroups")
    ArrayList<HashMap<String, String>> getMyGroups();


    @Headers( "Content-Type: application/json" )
    @POST("/group/joinPublicGroup")
    void joinPublicGroup(@Body HashMap<String, String> groupParams, Callback<Response> callback);
    @GET("/group/unjoined")
    ArrayList<HashMap<String, String>> getUnjoinedGroups();

    @GET("/group/groupKey")
    HashMap<String, String> getGroupKey(@Query("groupId") String groupId);

    @GET("/group/public/groupKey")
    HashMap<String, String> getPublicGroupKey(@Query("groupId") String groupId);

    @Headers( "Content-Type: application/json" )
    @POST("/group/addMember")
    void addGroupMember(@Body HashMap<String, String> params, Callback<Response> callback);

    @Headers( "Content-Type: application/json" )
    @POST("/group/removeMember")
    void removeGroupMember(@Body HashMap<String, String> params, Callback<Response> callback);

    /**
     * groupId is sent as a query parameter, and no request body is declared.
     */
    @POST("/group/leave")
    void leaveGroup(@Query("groupId") String groupId, Callback<Response> callback);

    @POST("/group/delete")
    void deleteGroup(@Query("groupId") String groupId, Callback<Response> callback);

    /**
     * Declared with a raw HashMap, so its values come back untyped and callers must cast them.
     */
    @GET("/group/groupById")
    HashMap getGroupById(@Query("groupId") String  groupId, @Query("employeeId") String  employeeId);

}
