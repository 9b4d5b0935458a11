/*
 * Requests the points of a set of pages that all share one point type, and returns them keyed by
 * page. The builder collects pages and rejects any whose type differs from the one it was created
 * with. Because of that, execute can take the type name from the first page and send every page id
 * under it through the version-1 page point request.
 */
package com.zalrotix.api.support.v1.request;

import com.zalrotix.internal.support.PagePointRequest;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageRequest implements Request<Map<Page, List<GeoPoint>>> {

  private final List<Page> pages;

  /**
   * Copies the builder's list, so pages added to the builder after build() do not appear in this
   * request.
   */
  private PageRequest(PageRequest.Builder builder) {
    this.pages = new ArrayList<>(builder.pages);
  }

  @Override
  public void execute(Callback<Map<Page, List<GeoPoint>>> callback) {
    JSONObject option = new JSONObject();
    JSONArray apiIds = new JSONArray();
    try {
      String type = null;
      for (Page page : pages) {
        // The type name is taken from the first page only, which is enough because the builder
        // guarantees every page shares that point type.
        if (type == null) {
          type = PagePointRequest.toTypeName(page.getPointType());
        }
        apiIds.put(page.getId());
      }
      option.put("value", apiIds);
      option.put("type", type);
    } catch (JSONException ignore) {
    }

    new PagePointRequest(pages, PagePointRequest.Version.V1, option).execute(callback);
  }

  public static final class Builder {
    private List<Page> pages;
    private PointType targetType;

    /**
     * TrackR pages cannot be requested, so that type is rejected before any page can be added.
     */
    public Builder(PointType targetType) {
      if (targetType == null) {
        throw new IllegalArgumentException("targetType must not be null.");
      }

      if (targetType == PointType.TRACKR) {
        throw new IllegalArgumentException("TrackR is not supported.");
      }

      this.targetType = targetType;
      this.pages = new ArrayList<>();
    }

    public Builder addPage(Page page) {
      if (page == null) {
        throw new IllegalArgumentException("page must not be null.");
      }
      // This check keeps every page in one request of the same point type, which execute relies on
      // when it sends a single type name.
      if (page.getPointType() != this.targetType) {
        throw new IllegalArgumentException("Illegal target point type.");
      }

      this.pages.add(page);
      return this;
    }

    public Builder addPages(List<Page> pages) {
      if (pages == null) {
        throw new IllegalArgumentException("pages must not be null.");
      }

      // Pages are added one at a time, so if a later page is rejected the earlier ones stay in the
      // builder.
      for (Page page : pages) {
        this.addPage(page);
      }
      return this;
    }

    public PageRequest build() {
      // Requiring at least one page means execute always finds a first page, so the type name it
      // sends is not left null.
      if (pages.isEmpty()) {
        throw new IllegalArgumentException("pages must be set at least one.");
      }

      return new PageRequest(this);
    }
  }
}
