/*
 * Declares the Retrofit HTTP endpoints of the live API; each method only builds a Call, nothing is
 * sent until that Call is executed or enqueued, and each reply is wrapped in LiveAPIResponse.
 */
package com.telvolor.android.livesdk;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface LiveAPIService {
    @POST("v1/auth/partnerUser")
    Call<LiveAPIResponse<LiveAPIAuthResponseBody>> authorize(@Body LiveAPIAuthPartnerRequestBody liveAPIAuthPartnerRequestBody);

    /**
     * Both values go into the path as strings, so the caller must format recordedSince as text
     * that fits in one path segment.
     */
    @GET("v1/exerciseAssessments/{sessionRequestId}/{recordedSince}")
    Call<LiveAPIResponse<ArrayList<ExerciseAssessment>>> getAssessmentsForSessionSince(@Path("sessionRequestId") String sessionRequestId, @Path("recordedSince") String recordedSince);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null exercise id or state is
     * simply missing from the URL.
     */
    @GET("v1/sessionRequests/{id}/currentExerciseStatusIfDifferent")
    Call<LiveAPIResponse<LiveAPICurrentExerciseStatusResponseBody>> getCurrentExerciseStatusIfDifferent(@Path("id") String sessionRequestId, @Query("clientCurrentExerciseId") String clientCurrentExerciseId, @Query("clientCurrentExerciseState") String clientCurrentExerciseState);

    @GET("v1/sessionRequests/{id}/sessionConfig")
    Call<LiveAPIResponse<LiveAPISessionConfigResponseBody>> getSessionConfig(@Path("id") String sessionRequestId);

    @GET("v1/sessionRequests/{id}")
    Call<LiveAPIResponse<SessionRequest>> getSessionRequest(@Path("id") String sessionRequestId);

    @POST("v1/sessionRequests")
    Call<LiveAPIResponse<SessionRequest>> createSessionRequest(@Body LiveAPISessionRequestRequestBody liveAPISessionRequestRequestBody);

    @POST("v1/sessionRequests/{id}/learnerJoined")
    Call<LiveAPIResponse<SessionRequest>> learnerJoinedSession(@Path("id") String sessionRequestId);

    @PATCH("v1/sessionRequests/{id}?a=cancel")
    Call<LiveAPIResponse<SessionRequest>> cancelSessionRequest(@Path("id") String sessionRequestId);

    /**
     * The two ratings and the flag go out as query values on the same PATCH, with no body.
     */
    @PATCH("v1/sessionRequests/{id}?a=feedback")
    Call<LiveAPIResponse<SessionRequest>> sendSessionFeedback(@Path("id") String sessionRequestId, @Query("callQuality") int callQuality, @Query("teacherWasUnderstandable") boolean teacherWasUnderstandable, @Query("teacherHelpfulness") int teacherHelpfulness);

    @GET("v1/availabilities")
    Call<LiveAPIResponse<ArrayList<Date>>> getAvailabilities();

    /**
     * The id query is appended after the fixed q=findBySession one.
     */
    @GET("v1/lessons?q=findBySession")
    Call<LiveAPIResponse<Lesson>> getSessionLesson(@Query("id") String lessonid);

}
