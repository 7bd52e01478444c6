/*
 * Keeps the user's own bottles in LiveData so observers receive each newly published list. It
 * starts as an empty list, so appendBottles normally takes the merge path.
 */
package com.privario.chat.app.bottle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class BottleViewModel extends ViewModel {

    private final MutableLiveData<List<MyBottle>> bottles = new MutableLiveData<>();

    public BottleViewModel() {
        bottles.setValue(new ArrayList<>());
    }

    public LiveData<List<MyBottle>> getBottles() {
        return bottles;
    }


    public void setBottles(List<MyBottle> newBottles) {
        bottles.setValue(newBottles);
    }


    /**
     * The current list is extended in place before a new list is published. distinct relies on
     * MyBottle.equals by id and keeps the first occurrence, so an existing entry wins; ids 3,1
     * appended with 2,3 give 3,2,1. If the value is null, newBottles is stored as given, unsorted.
     */
    public void appendBottles(List<MyBottle> newBottles) {
        List<MyBottle> current = bottles.getValue();
        if (current == null) {
            bottles.setValue(newBottles);
        } else {
            current.addAll(newBottles);

            // Drop duplicates by id and show the newest first
            List<MyBottle> sorted = current.stream()
                    .distinct()
                    .sorted(Comparator.comparingLong(MyBottle::getId).reversed())
                    .collect(Collectors.toList());

            bottles.setValue(sorted);
        }
    }


}
