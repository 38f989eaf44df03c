package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.Set;

/**
 * Handles Google Play Games gift and wish requests for the backend: sending, loading, accepting
 * and dismissing them, and turning the results into SocialGamingManager events.
 */
public class RequestHelper {
    private boolean mEnableDebugLogs;
    private SocialGamingBackendGooglePlay mBackend;

    public RequestHelper(SocialGamingBackendGooglePlay backend, boolean enableDebugLofs) {
        mBackend = backend;
        mEnableDebugLogs = enableDebugLofs;
    }

    /**
     * Opens a Google Play default request inbox.
     */
    public void showRequests() {
        Intent intent = Games.Requests.getInboxIntent(mBackend.getApiClient());
        FrameworkWrapper.getActivity().startActivityForResult(intent, mBackend.getShowRequestInboxRequestCode());
    }

    /**
     * Sends out an asynchronous request to other users of the game.
     *
     * @param type           The type of the request to send (gift/wish)
     * @param data           The data to send along with the request
     * @param iconData       The icon data to use
     * @param description    The pre-filled request message
     */
    public void sendRequest(SocialGamingRequest.RequestType type, byte[] data, byte[] iconData, String description) {
        int requestType;

        if (type == SocialGamingRequest.RequestType.GIFT) {
            requestType = GameRequest.TYPE_GIFT;
        } else {
            // Any type other than GIFT, including null, is sent as a wish.
            requestType = GameRequest.TYPE_WISH;
        }

        // The send intent is given an empty payload rather than null when there is no data.
        if (data == null) {
            data = new byte[0];
        }

        Bitmap iconB = null;

        if (iconData != null) {
            Log.e("cc", "Decode Icon Data: "+iconData.length);
            iconB = android.graphics.BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        }

        Activity activity = FrameworkWrapper.getActivity();

        // Falls back to the app's "icon" drawable when no icon bytes were given or they could not
        // be decoded.
        if (iconB == null) {
            // Build the default icon
            int resId = activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName());
            Resources res = activity.getResources();
            iconB = BitmapFactory.decodeResource(res, resId);
        }

        // A payload larger than the service allows fails at once without opening any UI; false
        // reports that the user did not cancel.
        if (data.length > com.google.android.gms.games.Games.Requests.getMaxPayloadSize(mBackend.getApiClient())) {
            SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), false);
        } else {
            // Build intent
            Intent i = com.google.android.gms.games.Games.Requests.getSendIntent(
                    mBackend.getApiClient(),
                    requestType,
                    data,
                    -1,  // default request lifetime
                    iconB,
                    description
            );

            // Open intent
            activity.startActivityForResult(i, mBackend.getSendRequestRequestCode());
        }
    }

    /**
     * Downloads the list of sent and received requests for the current user.
     *
     * @param inbox     Is it the inbox/received requests (true) or outbox/sent request (false)?
     */
    public void getRequests(boolean inbox) {
        // Load requests (direction, all request types, sort order)
        PendingResult<Requests.LoadRequestsResult> result = com.google.android.gms.games.Games.Requests.loadRequests(
                mBackend.getApiClient(),
                inbox ? 0 : 1,
                65535,
                1
        );

        // Process result
        result.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
            public void onResult(Requests.LoadRequestsResult result) {
                if (mEnableDebugLogs) {
                    Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsLoaded()");
                    Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
                    Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }

                int statusCode = result.getStatus().getStatusCode();

                if (statusCode == GamesStatusCodes.STATUS_OK) {
                    // Create buffer of requests
                    ArrayList<SocialGamingRequest> requests = new ArrayList<SocialGamingRequest>();

                    // Two passes, gifts and then wishes, so the list holds all gifts before any
                    // wish.
                    for (int requestType = 0; requestType < 2; requestType++) {
                        GameRequestBuffer requestBuffer;

                        if (requestType == 0) {
                            requestBuffer = result.getRequests(GameRequest.TYPE_GIFT);
                        } else {
                            requestBuffer = result.getRequests(GameRequest.TYPE_WISH);
                        }

                        if (requestBuffer != null) {
                            int requestCount = requestBuffer.getCount();

                            if (mEnableDebugLogs) {
                                Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): RequestCount: " + requestCount);
                            }

                            // Add each request to the ArrayList of requests
                            for (int i = 0; i < requestCount; i++) {
                                GameRequest request = requestBuffer.get(i);

                                if (mEnableDebugLogs) {
                                    Log.i("SocialGamingBackend-GooglePlay", "Request: " + request.getRequestId());
                                    Log.i("SocialGamingBackend-GooglePlay", "    Type: " + (request.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish"));
                                    Log.i("SocialGamingBackend-GooglePlay", "    Sender: " + request.getSender().getDisplayName() + " (" + request.getSender().getPlayerId() + ")");
                                    Log.i("SocialGamingBackend-GooglePlay", "    Data Size: " + (request.getData() == null ? "0" : request.getData().length));
                                    // The consumed flag logged here is for the first recipient
                                    // only, and this line expects at least one recipient.
                                    Log.i("SocialGamingBackend-GooglePlay", "    Consumed: " + request.isConsumed(request.getRecipients().get(0).getPlayerId()));
                                }

                                // createRequest throws for an unknown type or recipient status,
                                // which ends the loop before the buffer is closed.
                                requests.add(createRequest(request));
                            }

                            // Cleanup
                            requestBuffer.close();
                        }
                    }

                    // Pass requests to engine
                    SocialGamingManager.fireOnReceivedRequests(mBackend.getModuleIdentifier(), requests);
                } else {
                    SocialGamingManager.fireOnFailedToReceiveRequests(mBackend.getModuleIdentifier());
                }
            }
        });
    }

    /**
     * Asks the server to accept a request.
     *
     * @param requestIdentifier     The ID of the request to accept
     */
    public void acceptRequest(String requestIdentifier) {
        // An empty or blank identifier fails at once without contacting the server; the failure
        // event gets the identifier as passed, which may be null.
        if ((requestIdentifier == null) || (requestIdentifier.trim().length() == 0)) {
            SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifier);
        } else {
            // Accept request
            com.google.android.gms.games.Games.Requests.acceptRequest(
                    mBackend.getApiClient(),
                    requestIdentifier
            ).setResultCallback(
                new ResultCallback<Requests.UpdateRequestsResult>() {
                    @Override
                    public void onResult(Requests.UpdateRequestsResult result) {
                        // A failed call holds no IDs, so it is reported here as one failure.
                        if (!result.getStatus().isSuccess()) {
                            SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifier);
                            return;
                        }
                        // One event is fired per ID in the result, each reporting the identifier
                        // passed in rather than requestID.
                        Set<String> requestIDs = result.getRequestIds();

                        for (String requestID : requestIDs) {
                            int requestOutcome = result.getRequestOutcome(requestID);

                            // 0 = update succeeded
                            if (requestOutcome == 0) {
                                SocialGamingManager.fireOnRequestAccepted(mBackend.getModuleIdentifier(), requestIdentifier);
                            } else {
                                SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifier);
                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * Asks the server to dismiss a request.
     *
     * @param requestIdentifier     The ID of the request to dismiss
     */
    public void dismissRequest(String requestIdentifier) {
        // An empty or blank identifier fails at once without contacting the server, as in
        // acceptRequest.
        if ((requestIdentifier == null) || (requestIdentifier.trim().length() == 0)) {
            SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifier);
        } else {
            // Dismiss request
            com.google.android.gms.games.Games.Requests.dismissRequest(
                    mBackend.getApiClient(),
                    requestIdentifier
            ).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
                    @Override
                    public void onResult(Requests.UpdateRequestsResult result) {
                        // A failed call holds no IDs, so it is reported here as one failure.
                        if (!result.getStatus().isSuccess()) {
                            SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifier);
                            return;
                        }
                        Set<String> requestIDs = result.getRequestIds();

                        for (String requestID : requestIDs) {
                            int requestOutcome = result.getRequestOutcome(requestID);

                            // 0 = update succeeded
                            if (requestOutcome == 0) {
                                SocialGamingManager.fireOnRequestDismissed(mBackend.getModuleIdentifier(), requestIdentifier);
                            } else {
                                SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifier);
                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * Result of the request inbox UI.
     *
     * @param resultCode   The result code (cancelled by user, error)
     * @param data         The result data
     */
    public void onRequestInboxClosed(int resultCode, Intent data) {
        if (mEnableDebugLogs) {
            Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
            Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + resultCode);
            Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Request inbox closed
        SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());

        // Get data
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            ArrayList<GameRequest> requests = Games.Requests.getGameRequestsFromInboxResponse(data);
            // Requests picked in the inbox are never flagged for auto-accept.
            onRequestsSelected(requests, false);
        }
    }

    /**
     * Result of the send request UI.
     *
     * @param resultCode   The result code (cancelled by user, error)
     * @param data         The result data
     */
    public void onSendRequestUIClosed(int resultCode, Intent data) {
        if (mEnableDebugLogs) {
            Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onSendRequestUIClosed()");
            Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + resultCode);
            Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Send request closed
        SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());

        // Only RESULT_OK means sent; any other code, such as RESULT_SEND_REQUEST_FAILED, is a failure
        if (resultCode != Activity.RESULT_OK) {
            SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), resultCode == Activity.RESULT_CANCELED);
        } else {
            SocialGamingManager.fireOnRequestSent(mBackend.getModuleIdentifier());
        }
    }

    public void onRequestRemoved(String requestIdentifier) {
        SocialGamingManager.fireOnRequestRemoved(mBackend.getModuleIdentifier(), requestIdentifier);
    }

    public void onRequestReceived(GameRequest request) {
        SocialGamingManager.fireOnRequestReceived(mBackend.getModuleIdentifier(), createRequest(request));
    }


    /**
     * Processes the selected requests.
     *
     * @param gameRequests      Request buffer information from Google Play
     * @param autoAccept        Flag passed on with the selection event
     */
    public void onRequestsSelected(ArrayList<GameRequest> gameRequests, boolean autoAccept) {
        if (mEnableDebugLogs) {
            Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsSelected: " + (gameRequests != null ? gameRequests.size() : "0"));
        }

        // A null or empty selection fires no event.
        if ((gameRequests != null) && (gameRequests.size() > 0)) {
            // Get list of selected requests
            ArrayList<SocialGamingRequest> socialGamingRequests = new ArrayList<SocialGamingRequest>();

            for (GameRequest request : gameRequests) {
                if (mEnableDebugLogs) {
                    Log.i("SocialGamingBackend-GooglePlay", "Request: " + request.getRequestId());
                    Log.i("SocialGamingBackend-GooglePlay", "    Type: " + (request.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish"));
                    Log.i("SocialGamingBackend-GooglePlay", "    Sender: " + request.getSender().getDisplayName() + " (" + request.getSender().getPlayerId() + ")");
                    Log.i("SocialGamingBackend-GooglePlay", "    Data Size: " + (request.getData() == null ? "0" : request.getData().length));
                    Log.i("SocialGamingBackend-GooglePlay", "    Consumed: " + request.isConsumed(request.getRecipients().get(0).getPlayerId()));
                }

                socialGamingRequests.add(createRequest(request));
            }

            // Notify UI
            SocialGamingManager.fireOnRequestsSelected(mBackend.getModuleIdentifier(), socialGamingRequests, autoAccept);
        }
    }

    /**
     * Create a SocialGamingRequest from a GameRequest object.
     *
     * @param gameRequest     The request object
     * @return The new SocialGamingRequest object
     */
    private SocialGamingRequest createRequest(GameRequest gameRequest) {
        SocialGamingRequest request = new SocialGamingRequest(
            mBackend.getModuleIdentifier(),
            gameRequest.getRequestId(),
            gameRequest.getSender().getPlayerId(),
            mapRequestType(gameRequest.getType()),
            gameRequest.getData()
        );

        // Native players are created for the sender and each recipient so the engine knows them
        // alongside the request.
        mBackend.createNativePlayer(gameRequest.getSender());

        for (Player player : gameRequest.getRecipients()) {
            String recipient = player.getPlayerId();
            mBackend.createNativePlayer(player);

            request.addRecipient(
                recipient,
                mapRecipientStatus(gameRequest.getRecipientStatus(recipient)),
                gameRequest.isConsumed(recipient)
            );
        }

        return request;
    }

    /**
     * Maps the request type from Google Play to a SocialGaming enum.
     *
     * @param requestType     The request type value from Google Play
     * @return The socialGaming enum
     */
    private SocialGamingRequest.RequestType mapRequestType(int requestType) {
        SocialGamingRequest.RequestType result;

        switch (requestType) {
            case GameRequest.TYPE_GIFT:
                result = SocialGamingRequest.RequestType.GIFT;
                break;
            case GameRequest.TYPE_WISH:
                result = SocialGamingRequest.RequestType.WISH;
                break;
            default:
                // Only gift and wish are mapped; any other type throws, ending the caller's
                // processing.
                throw new IllegalArgumentException("Invalid request type specified: " + requestType);
        }

        return result;
    }

    /**
     * Maps the recipient status from Google Play to a SocialGaming enum.
     *
     * @param recipientStatus     The recipient status value from Google Play
     * @return The socialGaming enum
     */
    private SocialGamingRequest.RecipientStatus mapRecipientStatus(int recipientStatus) {
        SocialGamingRequest.RecipientStatus result;

        switch (recipientStatus) {
            // Only 0 (pending) and 1 (accepted) are mapped; any other status throws.
            case 0:
                result = SocialGamingRequest.RecipientStatus.RECIPIENT_STATUS_PENDING;
                break;
            case 1:
                result = SocialGamingRequest.RecipientStatus.RECIPIENT_STATUS_ACCEPTED;
                break;
            default:
                throw new IllegalArgumentException("Invalid recipient status specified: " + recipientStatus);
        }

        return result;
    }
}
