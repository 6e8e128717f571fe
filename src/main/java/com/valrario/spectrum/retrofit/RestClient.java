/*
 * Retrofit service declaration in which each method maps to one HTTP call on a path relative to
 * the Retrofit base URL. Each returns an unstarted Call of the raw ResponseBody, so callers must
 * execute or enqueue it and parse the body themselves, as MyFirebaseMessagingService does with
 * ErrorUtils.checkResponse and Gson. @Query arguments are appended to the URL in parameter order,
 * and @Body objects are serialized by the converter set on the Retrofit instance. The caregiver
 * and supervisor variants of the message endpoints share parameters and differ only in path.
 */
package com.valrario.spectrum.retrofit;

import com.valrario.spectrum.models.offline_actions.PostArrivalTimeBody;
import com.valrario.spectrum.models.offline_actions.PostDepartureTimeBody;
import com.valrario.spectrum.models.requests.ArrivalNoteReadBody;
import com.valrario.spectrum.models.requests.AvailabilityAvailable;
import com.valrario.spectrum.models.requests.AvailabilityUnavailable;
import com.valrario.spectrum.models.requests.CovidRequest;
import com.valrario.spectrum.models.requests.LoginBody;
import com.valrario.spectrum.models.requests.MarkReadBody;
import com.valrario.spectrum.models.requests.PostArrivalBody;
import com.valrario.spectrum.models.requests.PostDepartureBody;
import com.valrario.spectrum.models.requests.SendCaregiverMsgBody;
import com.valrario.spectrum.models.requests.SendSupervisorMsgBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RestClient {

    @POST("api/caregiver/login")
    Call<ResponseBody> login(@Body LoginBody loginBody);

    @POST("api/caregiver/arrival/questions")
    Call<ResponseBody> postCovidQuestions(@Body CovidRequest covidRequest);

    /**
     * Both postArrival overloads hit the same path; the compile-time type of the argument picks
     * the overload. Each sends its own body class, one from the requests package and one from the
     * offline-actions package.
     */
    @POST("api/caregiver/arrival")
    Call<ResponseBody> postArrival(@Body PostArrivalBody postArrivalBody);

    @POST("api/caregiver/arrival")
    Call<ResponseBody> postArrival(@Body PostArrivalTimeBody postArrivalTimeBody);

    /**
     * Same pairing as postArrival, for the departure path.
     */
    @POST("api/caregiver/departure")
    Call<ResponseBody> postDeparture(@Body PostDepartureBody postDepartureBody);

    @POST("api/caregiver/departure")
    Call<ResponseBody> postDeparture(@Body PostDepartureTimeBody postDepartureTimeBody);

    /**
     * MyFirebaseMessagingService.getMessageCounts picks this or getSupervisorCounts by the login's
     * messaging type. Each argument becomes the query parameter named in its annotation, so
     * customerId 12 and days 7 are sent as CustomerID=12 and NumberOfDays=7; a null String leaves
     * its parameter out.
     */
    @GET("api/caregiver/messages/caregiver/count")
    Call<ResponseBody> getCaregiverCounts(@Query("CustomerID") int customerId,
                                          @Query("Pin") String pin,
                                          @Query("NumberOfDays") int days,
                                          @Query("MyName") String myName);

    @GET("api/caregiver/messages/supervisor/count")
    Call<ResponseBody> getSupervisorCounts(@Query("CustomerID") int customerId,
                                          @Query("Pin") String pin,
                                          @Query("NumberOfDays") int days,
                                          @Query("MyName") String myName);

    /**
     * EmployeeID is a double here, as in CaregiverModel, while other endpoints take an int. Its
     * text form keeps the fraction, so 5 is sent as EmployeeID=5.0. The user's name goes under
     * TextUserName rather than MyName.
     */
    @GET("api/caregiver/messages/caregiver")
    Call<ResponseBody> getCaregiverMessages(@Query("CustomerID") int customerId,
                                            @Query("EmployeeID") double employeeId,
                                            @Query("Pin") String pin,
                                            @Query("MessageCount") int messageCount,
                                            @Query("TextUserName") String myName);

    @GET("api/caregiver/messages/supervisor")
    Call<ResponseBody> getSupervisorMessages(@Query("CustomerID") int customerId,
                                             @Query("EmployeeID") double employeeId,
                                             @Query("Pin") String pin,
                                             @Query("MessageCount") int messageCount,
                                             @Query("TextUserName") String myName);

    @POST("api/caregiver/messages/caregiver/send")
    Call<ResponseBody> sendCaregiverMessage(@Body SendCaregiverMsgBody sendCaregiverMsgBody);

    @POST("api/caregiver/messages/supervisor/send")
    Call<ResponseBody> sendSupervisorMessage(@Body SendSupervisorMsgBody body);

    @GET("api/caregiver/on-call")
    Call<ResponseBody> getOnCallCaregivers(@Query("CustomerID") int customerId,
                                           @Query("Pin") String pin);

    @GET("api/caregiver/menu-options")
    Call<ResponseBody> getMenuOptions(@Query("CustomerID") int customerId,
                                        @Query("ClientID") int clientId,
                                        @Query("EmployeeID") int employeeId);

    @GET("api/caregiver/service-type-options")
    Call<ResponseBody> getServiceTypeOptions(@Query("CustomerID") int customerId,
                                             @Query("ClientID") int clientId,
                                             @Query("ServiceID") int serviceId);

    @GET("api/caregiver/clients")
    Call<ResponseBody> getClients(@Query("CustomerID") int customerId,
                                  @Query("EmployeeID") int employeeId,
                                  @Query("Latitude") double lat,
                                  @Query("Longitude") double lon);

    @POST("api/caregiver/messages/read")
    Call<ResponseBody> markMessageRead(@Body MarkReadBody body);

    /**
     * Relative path with no parameters: with a base URL ending in a slash, the request goes to
     * that URL followed by "api".
     */
    @GET("api")
    Call<ResponseBody> getApiVersion();

    @GET("api/notes/clients")
    Call<ResponseBody> getArrivalNotes(@Query("CustomerID") int customerId,
                                       @Query("ClientID") int clientId,
                                       @Query("EmployeeID") int employeeId);

    @POST("api/notes/client/read")
    Call<ResponseBody> readNote(@Body ArrivalNoteReadBody body);

    /**
     * Availability and unavailability use separate paths and body classes rather than one call
     * with a flag.
     */
    @POST("api/availability/available")
    Call<ResponseBody> postAvailability(@Body AvailabilityAvailable body);

    @POST("api/availability/unavailable")
    Call<ResponseBody> postUnavailability(@Body AvailabilityUnavailable body);
}
