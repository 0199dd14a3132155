/*
 * Body for the partner authorization request, carrying the client id, the learner id and their
 * hmac.
 */
package com.telvolor.android.livesdk;

class LiveAPIAuthPartnerRequestBody {

    String clientId;
    String learnerId;
    String hmac;

    LiveAPIAuthPartnerRequestBody(String clientId, String learnerId, String hmac) {
        this.clientId = clientId;
        this.learnerId = learnerId;
        this.hmac = hmac;
    }
}
