/*
 * Fetches the points registered under a set of pages. The builder collects distinct pages, and
 * execute encodes each one as a type and page-id pair. It then hands the pages and the encoded
 * body to PagePointRequest in version V2, which sends the request and delivers the result to the
 * callback.
 */
package com.zalrotix.api.request;

import com.zalrotix.internal.support.PagePointRequest;
import com.zalrotix.internal.support.RequestSupport;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.group.Page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登録済みのページからポイントを取得するリクエストです。
 */
public final class PageRequest implements Request<Map<Page, List<GeoPoint>>> {

	/**
	 * 取得対象ページ一覧
	 */
	private final List<Page> pages;

	/**
	 * <code>PageRequest</code>のビルダークラスです。
	 * 対応済の情報を設定して<code>PageRequest</code>を生成します。
	 */
	public static final class Builder {

		/**
		 * A set, so adding the same page twice registers it once.
		 */
		private Set<Page> pages;

		public Builder() {
			pages = new HashSet<Page>();
		}

		/**
		 * 対象のページを追加で登録します。
		 * @param page 対象ページ
		 * @return <code>PageRequest.Builder</code>
		 * @throws IllegalArgumentException <code>page</code>が<code>null</code>
		 */
		public Builder addPage(Page page) {

			if (page == null) {
				throw new IllegalArgumentException("page must not be null.");
			}
			pages.add(page);
			return this;
		}

		/**
		 * 対象のページを追加で複数登録します。
		 * @param pages 対象ページ一覧
		 * @return <code>PageRequest.Builder</code>
		 * @throws IllegalArgumentException <code>pages</code>が<code>null</code>
		 * @see #addPage
		 */
		public Builder addPages(List<Page> pages) {

			if (pages == null) {
				throw new IllegalArgumentException("pages must not be null.");
			}
			this.pages.addAll(pages);
			return this;
		}

		/**
		 * 複数登録したページを元に、<code>PageRequest</code>を生成・取得します。
		 * @return <code>PageRequest</code>
		 * @throws IllegalArgumentException <code>pages</code>が登録されてない
		 */
		public PageRequest build() {

			if (pages.isEmpty()) {
				throw new IllegalArgumentException("pages must set at least one.");
			}
			return new PageRequest(this);
		}
	}


	/**
	 * コンストラクタ
	 * @param builder ビルダー
	 */
	private PageRequest(Builder builder) {
		// Copied into a list whose order follows set iteration, not the order the pages were
		// added.
		pages = new ArrayList<Page>(builder.pages);
	}

	@Override
	public void execute(final Callback<Map<Page, List<GeoPoint>>> callback) {

		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null.");
		}

		JSONObject content = new JSONObject();
		JSONArray requestTargets = new JSONArray();
		try {
			for (Page page : pages) {

				JSONObject json = new JSONObject();
				// If any page's point type has no type name, the whole request fails with
				// INVALID_REQUEST before anything is sent.
				String pageType = PagePointRequest.toTypeName(page.getPointType());
				if (pageType == null) {
					RequestSupport.deliverError(callback, RequestError.INVALID_REQUEST);
					return;
				}

				json.put("type", pageType);
				json.put("page", page.getId());
				requestTargets.put(json);
			}
			// Body shape is {"value":[{"type":..., "page":...}, ...]}.
			content.put("value", requestTargets);

		} catch (JSONException e) {
			// never occurs
		}

		// The page list is passed along with the body, together with the version to use.
		new PagePointRequest(pages, PagePointRequest.Version.V2, content).execute(callback);
	}

}
