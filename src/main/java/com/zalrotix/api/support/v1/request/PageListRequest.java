/*
 * Fetches the list of pages for a single location target type from the server. The constructor
 * fixes the target type. execute turns that type into a type name and sends a page-meta list
 * request through the shared connection manager. It then scans the multipart reply for the first
 * part that decodes to a JSON array, and that array becomes the page list handed to the callback.
 * Server failures, connection failures and replies with no usable part all end in an error
 * delivered to the callback.
 */
package com.zalrotix.api.support.v1.request;

import com.zalrotix.internal.connection.ConnectionCallback;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.ConnectionManager;
import com.zalrotix.internal.connection.message.ListRequest;
import com.zalrotix.internal.connection.message.MessageResult;
import com.zalrotix.internal.connection.message.PartDecoder;
import com.zalrotix.internal.support.RequestSupport;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.Request;
import com.zalrotix.api.request.RequestError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PageListRequest is a request to retrieve the list of pages of the given target type.
 */
public class PageListRequest implements Request<List<Page>> {

  /**
   * The values are distinct bits, but the constructor accepts exactly one of them, so a
   * combination such as TARGET_GPS | TARGET_WIFI (0x03) is rejected.
   */
  public static final int TARGET_GPS = 0x01;
  public static final int TARGET_WIFI = 0x02;
  public static final int TARGET_IBEACON = 0x04;
  public static final int TARGET_UBIQUITOUS = 0x08;

  private final int targetType;

  /**
   * constructor of PageListRequest.
   *
   * @param targetType targetType, must be one of {@link #TARGET_GPS} or {@link #TARGET_WIFI} or {@link #TARGET_IBEACON} or {@link #TARGET_UBIQUITOUS}
   */
  public PageListRequest(int targetType) {
    // Validating here means targetTypeName always finds a match later, so its null fallback is not
    // reached for a constructed request.
    switch (targetType) {
      case TARGET_GPS:
      case TARGET_WIFI:
      case TARGET_IBEACON:
      case TARGET_UBIQUITOUS:
        break;
      default:
        throw new IllegalArgumentException("Unknown target type was specified.");
    }
    this.targetType = targetType;
  }

  private String targetTypeName(int type) {
    switch (type) {
      case PageListRequest.TARGET_GPS:
        return "gps";
      case PageListRequest.TARGET_WIFI:
        return "wifi";
      case PageListRequest.TARGET_IBEACON:
        return "ibeacon";
      case PageListRequest.TARGET_UBIQUITOUS:
        return "ubeacon";
      default:
    }
    return null;
  }

  @Override
  public void execute(final Callback<List<Page>> callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback must not be null.");
    }
    JSONObject option = new JSONObject();
    try {
      // The key is a non-null literal and the value is a String, so JSONObject.put is not expected
      // to throw here.
      option.put("type", targetTypeName(targetType));
    } catch (JSONException ignore) {
    }
    ListRequest request = ((ListRequest.Builder) new ListRequest.Builder().setType(ListRequest.Type.PAGE_META).setContent(option))
        .build();
    ConnectionManager.getInstance().execute(request, new ConnectionCallback<MessageResult<List<ListRequest.Part>>>() {
      @Override
      public void onResponse(MessageResult<List<ListRequest.Part>> output) {
        // A FAIL status carries its own error, which is converted to a RequestError instead of
        // being reported as unknown.
        if (output.getStatus() == MessageResult.Status.FAIL) {
          RequestSupport.deliverError(callback, RequestSupport.toRequestError(output.getError()));
          return;
        }

        List<ListRequest.Part> results = output.getValue();
        try {
          for (ListRequest.Part result : results) {
            // Parts named "response" are skipped, and only the remaining parts are decoded in
            // search of the page array.
            if ("response".equals(result.getName())) {
              continue;
            }

            Object value = PartDecoder.decode(result);
            // Only the first part that decodes to a JSONArray is used, and the method returns
            // right after delivering it, so later parts are never read.
            if (value instanceof JSONArray) {
              JSONArray pageArray = (JSONArray) value;
              List<Page> pages = RequestSupport.parsePages(pageArray);

              RequestSupport.deliverResult(callback, pages);
              return;
            }
          }
        } catch (JSONException ignore) {
        }

        // Reached when no part decoded to a JSON array, including an empty part list, or when
        // decoding or page parsing threw a JSONException.
        RequestSupport.deliverError(callback, RequestError.UNKNOWN);
      }

      @Override
      public void onFailure(ConnectionFailure.Reason error) {
        // Transport-level failures are mapped to a RequestError the same way as FAIL responses.
        RequestSupport.deliverError(callback, RequestSupport.toRequestError(error));
      }
    });
  }
}
