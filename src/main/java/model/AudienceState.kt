/*
 * The data audience rules are matched on. UserProfile joins the level and properties into one JSON
 * object. UserData reads the server's userData and keeps a field only when its JSON type fits.
 * AudienceState gathers the device, the profile and these fields, which are set after
 * construction.
 */
package model

import org.json.JSONObject

/** The user's level and profile properties. */
class UserProfile(val userLevel: Int, val userProperties: Map<String, Any>) {
    val json: String
        get() = JSONObject(userProperties).put("userLevel", userLevel).toString()
}

/**
 * What the server knows of the user, read from the "userData" object of its config reply;
 * a field the reply lacks is null. created is in milliseconds.
 */
class UserData(json: JSONObject) {
    /**
     * A value of the wrong JSON type reads as null; for example, "payingUser": "yes" gives null.
     */
    val country = json.opt("country") as? String
    val source = json.opt("source") as? String
    val payingUser = json.opt("payingUser") as? Boolean
    /**
     * Any number type is accepted and narrowed; for instance, a pCount of 2.9 becomes 2.
     */
    val created = (json.opt("created") as? Number)?.toLong()
    val firstVersion = json.opt("firstVersion") as? String
    val newUser = json.opt("newUser") as? Boolean
    val pCapacity = (json.opt("pCapacity") as? Number)?.toDouble()
    val pCount = (json.opt("pCount") as? Number)?.toInt()
    val pSum = (json.opt("pSum") as? Number)?.toDouble()
    val sbsCount = (json.opt("sbsCount") as? Number)?.toInt()
    val sbsSum = (json.opt("sbsSum") as? Number)?.toDouble()
    val sbsStatus = json.opt("sbsStatus") as? String
    val channel = json.opt("channel") as? String
    val campaign = json.opt("campaign") as? String
}

/**
 * The audience that backend rules are matched against: the device, the user's level and profile,
 * and the server's UserData (lifetime: whole days since created).
 */
class AudienceState(val profile: UserProfile, val displayDiagonal: Double, val language: String, val level: Int) {
    /**
     * Every field starts null; the constructor fills none of them from UserData.
     */
    var country: String? = null
    var source: String? = null
    var payingUser: Boolean? = null
    var lifetime: Long? = null
    var created: Long? = null
    var firstVersion: String? = null
    var newUser: Boolean? = null
    var pCapacity: Double? = null
    var pCount: Int? = null
    var pSum: Double? = null
    var sbsCount: Int? = null
    var sbsSum: Double? = null
    var sbsStatus: String? = null
    var channel: String? = null
    var campaign: String? = null
}
