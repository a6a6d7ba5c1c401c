/*
 * Exposes the LiveData from load through asLiveData with repeated values dropped. Subclasses may
 * override equals, which defaults to reference identity.
 */
package com.vallenor.library.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

public abstract class DistinctLiveData<ResultType> {
	private final MediatorLiveData<ResultType> result;

	public DistinctLiveData() {
		result = new MediatorLiveData<>();

		// load runs during construction, before subclass field initializers.
		result.addSource(load(), new Observer<ResultType>() {
			ResultType lastObj;
			boolean initialized;

			@Override
			public void onChanged(ResultType newObj) {
				// The first value is always posted. After that, a value equal to the last one is
				// dropped, except a null following a non-null value, which is posted without
				// comparison.
				if (!initialized) {
					initialized = true;
				} else if (newObj != null || lastObj == null) {
					//noinspection ConstantConditions
					if (DistinctLiveData.this.equals(newObj, lastObj)) {
						return;
					}
				}

				lastObj = newObj;
				result.postValue(lastObj);
			}
		});
	}

	public LiveData<ResultType> asLiveData() {
		return result;
	}

	protected boolean equals(ResultType newObj, ResultType lastObj) {
		return newObj == lastObj;
	}

	protected abstract LiveData<ResultType> load();
}
