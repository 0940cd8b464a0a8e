/*
 * Reads the first row of a content-resolver query into a JSONObject with one key per projection.
 * Only StringProjection columns are copied, and other projection types are skipped. convertOutput
 * passes each object through the transformObject hook, which subclasses can override.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.query.SharpQueryCursor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.db.query.BaseProjection;
import com.domain.sinodynamic.tng.consumer.model.db.query.CursorWrapper;
import com.domain.sinodynamic.tng.consumer.model.db.query.StringProjection;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class QueryToJSONObject extends SharpQueryCursor {

	public QueryToJSONObject(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread backgroundThread,
	                         PostExecutionThread postExecutionThread) {
		super(repo, threadExecutor, backgroundThread, postExecutionThread);
		// Queries go through the repository's content-resolver querable.
		setQuerable(repo.getContentResolverQuerable());
	}

	@Override protected Object convertOutput(Object o) {
		// The cast relies on transformCursor having produced a JSONObject.
		return transformObject((JSONObject) o);
	}

	/**
	 * Returns true only when a string column was written. Non-string projections and a failed put
	 * return false, and transformCursor ignores the return value.
	 */
	protected boolean putProjectionValue(CursorWrapper cursorWrapper, JSONObject jsonObject, BaseProjection projection) {
		if (projection instanceof StringProjection) {
			String value = cursorWrapper.getString(projection.getColumnNum());
			try {
				jsonObject.put(projection.getOuputKeyOrValue(), value);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected JSONObject transformObject(JSONObject t) {
		return t;
	}

	@Override public Observable<JSONObject> transformCursor(final CursorWrapper cursorWrapper) {
		return Observable.fromCallable(new Callable<JSONObject>() {
			@Override public JSONObject call() throws Exception {
				if (cursorWrapper == null) {
					// A null cursor makes the observable emit null instead of an empty object.
					return null;
				} else {
					// Only the first row is read, and any later rows are ignored.
					cursorWrapper.moveToFirst();
					JSONObject resJsonOb = new JSONObject();
					for (BaseProjection projection : queryArgs.getProjections()) {
						putProjectionValue(cursorWrapper, resJsonOb, projection);
					}
					return resJsonOb;
				}
			}
		});
	}
}
