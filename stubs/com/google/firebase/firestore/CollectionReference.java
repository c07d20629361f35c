package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for a Cloud Firestore collection (see FirebaseFirestore): its documents, in order added. */
public class CollectionReference {
    private final List<Map<String, Object>> documents = new ArrayList<>();

    CollectionReference() {
    }

    /**
     * Returns nothing, unlike Firestore, whose add returns a Task.
     */
    public synchronized void add(Map<String, Object> data) {
        documents.add(new HashMap<>(data));
    }

    /** The documents added so far, for a run to read back. */
    public synchronized List<Map<String, Object>> documents() {
        return new ArrayList<>(documents);
    }
}
