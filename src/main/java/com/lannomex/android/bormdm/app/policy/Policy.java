/*
 * Holds one policy: its type, priority, name, ids, a list of features carrying restriction values
 * and a list of criteria that decide when it applies. A policy can be built from JSON, from a bare
 * feature list as an always policy, or by hand. The constructors that run checkParams reject
 * unknown types and negative priorities. ASCENDING_COMPARATOR ranks policies by type and, within
 * one type, by priority. The blacklist and whitelist managers call isCriteriaMatchedFor and then
 * read the list feature values. The JSON equals overload tells whether an incoming JSON policy is
 * the same as this one.
 */
package com.lannomex.android.bormdm.app.policy;

import android.content.Context;
import android.location.Location;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;
import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.google.gson.GsonBuilder;

import de.iotiq.android.gbs.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Policy representation with comparator and feature queries
 */
public class Policy implements QueueItem {

    private static final String TAG = "Policy";
    /**
     * Type names accepted by checkParams; getTypePriority maps each to its rank.
     */
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_USER = "user";
    public static final String TYPE_ALWAYS = "always";
    public static final String TYPE_DEFAULT = "default";
    private static final int HASH_CODE_CONSTANT = 31;

    private static final long serialVersionUID = 1L;
    public static final String POLICY_ID_JSON_KEY = "_id";
    private static final String GROUP_ID_JSON_KEY = "groupId";

    /**
     * Priority values for the policy types - used to determine the order for policy collision
     * Lower value means more priority
     */
    private static final int PRIORITY_SPECIAL = 1;
    private static final int PRIORITY_USER = 3;
    private static final int PRIORITY_PROFILE = 4;
    private static final int PRIORITY_DEFAULT = 5;

    /**
     * Raw Comparator whose compare casts both arguments to Policy. Example: an always policy (rank
     * 1) against a user policy (rank 3) gives 1 - 3 = -2, so the always policy sorts first. Two
     * user policies with priorities 2 and 5 give -3.
     */
    public static final Comparator<Policy> ASCENDING_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            return comparePolicies((Policy) o1, (Policy) o2);
        }

        public int comparePolicies(Policy p1, Policy p2) {
            int result;
            if (p1.getType().equals(p2.getType())) {
                result = p1.getPriority() - p2.getPriority();
            } else {
                result = p1.getTypePriority() - p2.getTypePriority();
            }

            if (result == 0) {
                // Equal ranking falls back to comparing hash codes, so distinct policies of
                // the same type and priority do not compare as 0 and are not dropped from sorted
                // sets; equal policies still compare as 0.
                return Integer.compare(p1.hashCode(), p2.hashCode());
            } else {
                return result;
            }
        }

    };
    /**
     * Read and written through the QueueItem accessors; not part of equals or hashCode.
     */
    private Long queueId;
    private Integer processId;
    private String name;
    private String policyId;
    private String type;
    private String groupId;
    /**
     * Rank within the policy's type, lower first; createPoliciesFromJsonArray sets it to the
     * position in the JSON array, starting at 1.
     */
    private int priority;
    /**
     * Initialised so the constructors that never set them still hold empty, non-null lists.
     */
    private List<Feature> features = new ArrayList<Feature>();
    private List<Criterion> criteria = new ArrayList<Criterion>();


    /**
     * Creates an "always" policy with the given features
     */
    public Policy(Context context, List<Feature> features) {
        initWithFeatureList(context, features);
    }

    /**
     * Features that fail to parse are logged and left out, so the policy keeps only the valid
     * ones; the result is an always policy, as with the list constructor.
     */
    public Policy(Context context, JSONArray featuresJSON) {
        List<Feature> features = new ArrayList<Feature>();
        for (int i = 0; i < featuresJSON.length(); i++) {
            try {
                Feature feature = Feature.fromJson(featuresJSON.getJSONObject(i));
                features.add(feature);
            } catch (JSONException e) {
                AppLogger.error(TAG, "Cannot parse feature at index " + i, e);
            } catch (InvalidFeatureException e) {
                AppLogger.error(TAG, "Cannot parse feature at index " + i, e);
            }
        }
        initWithFeatureList(context, features);
    }

    /**
     * Constructor to create Policy objects manually for each type
     * @param name Name of the policy
     * @param type Type of the policy
     * @param priority Priority of the policy
     * @throws InvalidPolicyException if the type or the priority is invalid
     */
    public Policy(String name, String type, int priority) throws InvalidPolicyException {
        checkParams(type, priority);
        this.name = name;
        this.type = type;
        this.priority = priority;
    }

    /**
     * Skips checkParams, fixes priority at 1 and leaves both ids unset and criteria empty; the
     * type is stored as given.
     */
    public Policy(String type, String policyName, JSONArray featuresJSON) {
        this.type = type;
        this.name = policyName;

        List<Feature> featureList = new ArrayList<Feature>();
        for (int i = 0; i < featuresJSON.length(); i++) {
            try {
                Feature feature = Feature.fromJson(featuresJSON.getJSONObject(i));
                featureList.add(feature);
            } catch (JSONException e) {
                AppLogger.error(TAG, "Cannot parse feature at index " + i, e);
            } catch (InvalidFeatureException e) {
                AppLogger.error(TAG, "Cannot parse feature at index " + i, e);
            }
        }
        this.priority = 1;
        this.features.addAll(featureList);
    }

    /**
     * JSONObject passed is supposed to consist all the policy parameters such as
     * `name`,`_id`,`groupId`,`criteria`,`restrictions`.
     */
    public Policy(JSONObject policyJson, String type, int priority) throws JSONException, ParseException, InvalidPolicyException {
        // Validation runs before any field is set. name, criteria and restrictions are required
        // and throw JSONException when missing, while _id and groupId are optional.
        checkParams(type, priority);
        this.name = policyJson.getString("name");
        this.type = type;
        this.priority = priority;
        if (policyJson.has(POLICY_ID_JSON_KEY)) {
            this.policyId = policyJson.getString(POLICY_ID_JSON_KEY);
        }

        // optString with a null fallback keeps groupId null when the key is absent.
        this.groupId = policyJson.optString(GROUP_ID_JSON_KEY, null);
        JSONArray criteriaArray = policyJson.getJSONArray("criteria");
        JSONArray featuresArray = policyJson.getJSONArray("restrictions");

        // A criterion with an invalid date or location restriction is logged and dropped, while a
        // ParseException aborts construction.
        updateCriteria(criteriaArray);
        updateFeatures(featuresArray);
    }

    /**
     * Same as {@link #Policy(JSONObject, String, int)} but with additional groupId parameter
     */
    public Policy(JSONObject policyJson, String type, int priority, String groupId) throws JSONException, ParseException, InvalidPolicyException {
        this(policyJson, type, priority);
        // Replaces any groupId read from the JSON, even with null.
        this.groupId = groupId;
    }

    /**
     * Create a list of Policies from a jsonArray. Will iterate on jsonArray
     * and create policies using {@link #Policy(org.json.JSONObject, String, int)}
     * handy when mass parsings are to be done
     */
    public static List<Policy> createPoliciesFromJsonArray(JSONArray jsonArray, String policyType) {
        List<Policy> policies = new ArrayList<Policy>();
        // Failed entries are logged and skipped, but the index still advances, so priorities
        // follow array position: if the second of three entries fails, the list holds priorities 1
        // and 3.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject policyJson = jsonArray.getJSONObject(i);
                // NOTE: Priority starts numbering at 1, but list index at 0.
                Policy policy = new Policy(policyJson, policyType, i + 1);
                policies.add(policy);
            } catch (JSONException e) {
                AppLogger.warn(TAG, "Cannot parse", e);
            } catch (ParseException e) {
                AppLogger.warn(TAG, "Cannot parse", e);
            } catch (InvalidPolicyException e) {
                AppLogger.warn(TAG, "Cannot parse", e);
            }
        }
        return policies;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setFeatures(List<Feature> features) {
        // Stores the caller's list object itself, so later removeFeaturesOfType calls change that
        // list too.
        this.features = features;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    /**
     * Returns the priority of the policy's type. Lower value means more priority.
     */
    public int getTypePriority() {
        // A switch on a null String throws NullPointerException, so type must be set before
        // ranking; unknown types rank after every known type.
        switch (type) {
            case TYPE_PROFILE:
                return PRIORITY_PROFILE;
            case TYPE_USER:
                return PRIORITY_USER;
            case TYPE_ALWAYS:
                return PRIORITY_SPECIAL;
            case TYPE_DEFAULT:
                return PRIORITY_DEFAULT;
            default:
                return Integer.MAX_VALUE; // should not happen
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the Json representation of the Policy object.
     */
    @Override
    public String toString() {
        // Gson serialises the instance fields, including features, criteria and the queue ids, and
        // skips static constants.
        return (new GsonBuilder()).create().toJson(this);
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    public String getName() {
        return this.name;
    }

    public String getPolicyId() {
        return this.policyId;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Returns true if there is a feature with a given name
     *
     * @param featureName
     * @return true if present
     */
    public boolean hasFeature(String featureName) {
        // Tries each typed lookup in turn and stops at the first non-null result.
        return (getBooleanFeatureValue(featureName) != null ||
                getListFeatureValue(featureName) != null ||
                getStringFeatureValue(featureName) != null ||
                getNumberFeatureValue(featureName) != null);
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<Criterion> criteria) {
        this.criteria = criteria;
    }

    /**
     * Returns boolean value of the boolean feature
     */
    public Boolean getBooleanFeatureValue(String featureName) {
        return Feature.getBooleanFeatureValue(features, featureName);
    }

    /**
     * Returns String value of the String feature
     */
    public String getStringFeatureValue(String featureName) {
        return Feature.getStringFeatureValue(features, featureName);
    }

    /**
     * Returns Number value of the Number feature
     */
    public Integer getNumberFeatureValue(String featureName) {
        return Feature.getNumberFeatureValue(features, featureName);
    }

    /**
     * Returns List of Strings as list value of the feature
     */
    public List<String> getListFeatureValue(String featureName) {
        return Feature.getListFeatureValue(features, featureName);
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isCriteriaMatchedFor(ConnectivityController connController, Calendar calendar, Location lastLocation) {
        // NOTE: Empty criteria follows pass-all convention, that is, returns true, stands for from any location, i.e. for any configuration params.
        boolean result = criteria.isEmpty();

        // If at least one criterion returns true, then result is true as well.
        for (Criterion criterion : criteria) {
            if (criterion.isCriterionMatchedFor(connController, calendar, lastLocation)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Policy policy = (Policy) o;

        // Compares type, name, policyId, features, criteria and groupId; priority and the queue
        // fields are ignored, so two policies that differ only in priority are equal.
        if (type != null ? !type.equals(policy.type) : policy.type != null) return false;
        if (name != null ? !name.equals(policy.name) : policy.name != null) return false;
        if (policyId != null ? !policyId.equals(policy.policyId) : policy.policyId != null)
            return false;
        if (features != null ? !features.equals(policy.features) : policy.features != null)
            return false;
        if (criteria != null ? !criteria.equals(policy.criteria) : policy.criteria != null)
            return false;
        return !(groupId != null ? !groupId.equals(policy.groupId) : policy.groupId != null);

    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals, in the same order, with each null field counting
        // as 0, so equal policies hash alike.
        int result = type != null ? type.hashCode() : 0;
        result = HASH_CODE_CONSTANT * result + (name != null ? name.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (policyId != null ? policyId.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (features != null ? features.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (criteria != null ? criteria.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (groupId != null ? groupId.hashCode() : 0);
        return result;
    }

    /**
     * Compares this policy to a JSONObject by comparing the policy id and group id, or,
     * when there is no id, the name, type, group id, criteria and the features
     */
    public boolean equals(JSONObject otherJsonPolicy, String type) {
        try {
            // With an _id present, only the ids and groupId count and the type argument is not
            // used; a policy without its own policyId never matches in this branch.
            if (otherJsonPolicy.has(POLICY_ID_JSON_KEY)) {
                String otherPolicyId = otherJsonPolicy.getString(POLICY_ID_JSON_KEY);
                boolean isSameGroupId;
                if (this.groupId != null) {
                    isSameGroupId = this.groupId.equals(otherJsonPolicy.optString(GROUP_ID_JSON_KEY, null));
                } else {
                    // A null groupId here matches only when the JSON also has none.
                    isSameGroupId = otherJsonPolicy.optString(GROUP_ID_JSON_KEY, null) == null;
                }
                return (this.policyId != null && this.policyId.equals(otherPolicyId) && isSameGroupId);
            } else {
                // Without an _id, a missing criteria, restrictions or name entry throws
                // JSONException, which is logged and yields false.
                JSONArray otherCriteriaJson = otherJsonPolicy.getJSONArray("criteria");
                JSONArray otherFeaturesJson = otherJsonPolicy.getJSONArray("restrictions");

                boolean isSameName = this.name.equals(otherJsonPolicy.getString("name"));
                boolean isSameType = this.type.equals(type);
                boolean isSameGroupId;
                if (this.groupId != null) {
                    isSameGroupId = this.groupId.equals(otherJsonPolicy.optString(GROUP_ID_JSON_KEY, null));
                } else {
                    isSameGroupId = otherJsonPolicy.optString(GROUP_ID_JSON_KEY, null) == null;
                }
                boolean isSameCriteria = this.areCriteriaEqual(this.criteria, otherCriteriaJson);
                boolean isSameFeatures = this.areFeaturesEqual(this.features, otherFeaturesJson);

                return isSameName &&
                        isSameType &&
                        isSameCriteria &&
                        isSameFeatures && isSameGroupId;
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at Policy.equals", e);
        }
        return false;
    }

    /**
     * Removes all the features of given type
     *
     * @param featureType
     */
    public void removeFeaturesOfType(String featureType) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the list inside a for-each loop would raise.
        Iterator<Feature> it = this.features.iterator();
        while (it.hasNext()) {
            Feature feature = it.next();
            if (feature.getType().equals(featureType)) {
                it.remove();
            }
        }
    }

    private void initWithFeatureList(Context context, List<Feature> features) {
        // The always type and PRIORITY_SPECIAL put this policy ahead of every other type in
        // ASCENDING_COMPARATOR.
        this.name = context.getString(R.string.always_policy_name);
        this.type = TYPE_ALWAYS;
        this.priority = PRIORITY_SPECIAL;
        this.features.addAll(features);
    }

    private boolean areFeaturesEqual(List<Feature> myFeatures, JSONArray otherFeaturesJson) {
        // A size check plus containment makes the match independent of order: [A, B] matches [B,
        // A]. Any parse error gives false.
        if (myFeatures.size() != otherFeaturesJson.length()) {
            return false;
        }

        Feature otherFeature;
        try {
            for (int i = 0; i < otherFeaturesJson.length(); i++) {
                otherFeature = Feature.fromJson(otherFeaturesJson.getJSONObject(i));
                if (!myFeatures.contains(otherFeature)) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            AppLogger.error(TAG, "Cannot create Feature", e);
        } catch (InvalidFeatureException e) {
            AppLogger.error(TAG, "Cannot create Feature", e);
        }
        return false;
    }

    private boolean areCriteriaEqual(List<Criterion> myCriteria, JSONArray otherCriteriaJson) {
        // Same order-independent match as areFeaturesEqual, with each JSON object built into a
        // Criterion and matched through its equals.
        if (myCriteria.size() != otherCriteriaJson.length()) {
            return false;
        }

        Criterion otherCriterion;
        try {
            for (int i = 0; i < otherCriteriaJson.length(); i++) {
                otherCriterion = new Criterion(otherCriteriaJson.getJSONObject(i));
                if (!myCriteria.contains(otherCriterion)) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            AppLogger.error(TAG, "Cannot create criterion", e);
        } catch (ParseException e) {
            AppLogger.error(TAG, "Cannot create criterion", e);
        } catch (InvalidDateRestrictionException e) {
            AppLogger.error(TAG, "Cannot create criterion", e);
        } catch (InvalidLocationRestrictionException e) {
            AppLogger.error(TAG, "Cannot create criterion", e);
        }
        return false;
    }

    private void checkParams(String type, int priority) throws InvalidPolicyException {

        // Calling equals on each constant makes a null type fail the check instead of throwing.
        if (!TYPE_PROFILE.equals(type) &&
                !TYPE_USER.equals(type) &&
                !TYPE_ALWAYS.equals(type) &&
                !TYPE_DEFAULT.equals(type)) {
            throw new InvalidPolicyException("Type must be one of Policy.PRIORITY_TYPE_xxx");
        }
        // Zero passes; only negative priorities are rejected.
        if (priority < 0) {
            throw new InvalidPolicyException("Priority should be equal to or larger than 0");
        }
    }

    /**
     * Replaces the feature list rather than appending to it. An invalid feature is logged and
     * skipped, but a JSONException from a non-object entry propagates and leaves the previous list
     * in place.
     */
    private void updateFeatures(JSONArray skipRestrictionsJson) throws JSONException {
        List<Feature> newFeatures = new ArrayList<Feature>();
        int length = skipRestrictionsJson.length();
        for (int i = 0; i < length; i++) {
            try {
                Feature feature = Feature.fromJson(skipRestrictionsJson.getJSONObject(i));
                newFeatures.add(feature);
            } catch (InvalidFeatureException e) {
                AppLogger.error(TAG, "Cannot create feature", e);
            }
        }
        this.features = newFeatures;
    }

    /**
     * Builds a new criteria list the same way; JSONException and ParseException propagate before
     * the field is assigned, while invalid date or location restrictions only drop that criterion.
     */
    private void updateCriteria(JSONArray jsonArray) throws JSONException, ParseException {
        List<Criterion> newCriteria = new ArrayList<Criterion>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            try {
                Criterion criterion = new Criterion(jsonArray.getJSONObject(i));
                newCriteria.add(criterion);
            } catch (InvalidDateRestrictionException e) {
                AppLogger.error(TAG, "Cannot create criterion!", e);
            } catch (InvalidLocationRestrictionException e) {
                AppLogger.error(TAG, "Cannot create criterion!", e);
            }
        }
        this.criteria = newCriteria;
    }

}
