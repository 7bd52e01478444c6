/*
 * Holds the moment list as LiveData, starting from an empty list, and lets callers either replace
 * it outright or fold a new batch into it. A merge appends to the current list in place, drops
 * moments without an id, removes duplicates and publishes the result sorted by id, newest id
 * first.
 */
package com.privario.chat.app.moment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class MomentViewModel extends ViewModel {
    private final MutableLiveData<List<Moment>> moments = new MutableLiveData<>();

    public MomentViewModel() {
        moments.setValue(new ArrayList<>());
    }

    private static boolean isValid(Moment moment) {
        return moment.getId() != null;
    }

    public LiveData<List<Moment>> getMoments() {
        return moments;
    }

    public void setMoments(List<Moment> moments) {
        this.moments.setValue(moments == null ? new ArrayList<>() : moments);
    }

    public void mergeMoments(List<Moment> newMoments) {
        if (newMoments == null || newMoments.isEmpty()) return;

        List<Moment> currentList = moments.getValue();
        if (currentList == null) {
            moments.setValue(newMoments);
        } else {
            currentList.addAll(newMoments);
            // The null-id filter has to come before the sort, because comparingLong unboxes each
            // id and a null would throw. distinct relies on Moment's equals, so two moments
            // collapse only if equals treats them as equal.
            List<Moment> merged = currentList.stream()
                    .filter(MomentViewModel::isValid)
                    .distinct()
                    .sorted(Comparator.comparingLong(Moment::getId).reversed())
                    .collect(Collectors.toList());
            moments.setValue(merged);
        }
    }
}
