/*
 * Holds fixed offline reference data as two read-only lists, built once when the object is first
 * accessed. The first list holds phone contacts, each with a label and an explanation. The second
 * holds safety topics whose bodies are multi-line bullet text. Nothing here is loaded or changed
 * at runtime, so changing the wording means editing these literals. The lists keep their
 * declaration order, which is the only ordering the data carries.
 */
package com.veltanix.emergency

/**
 * Offline info panel: emergency contacts and safety topics.
 */
object EmergencyData {
    /**
     * This nested Contact is a separate type from the top-level com.veltanix.emergency.Contact.
     * Inside this object the bare name means this class. Elsewhere in the package it means the
     * top-level one, so this class has to be written as EmergencyData.Contact. number is stored
     * exactly as written, with no normalization. Entries differ in form: some are short
     * three-digit codes, and one is a hyphenated toll-free number that keeps its hyphens.
     */
    data class Contact(val number: String, val label: String, val detail: String)
    /**
     * The body is one String, not a list of items. Its lines are separated by newline characters,
     * and each line starts with a bullet character, so any per-item handling has to split on the
     * newlines.
     */
    data class Topic(val title: String, val body: String)

    /**
     * The general emergency number is listed first. Several other detail texts send the reader to
     * it for urgent cases, so keep the order and these cross-references consistent when adding or
     * removing entries. Each detail is plain single-line text with no formatting.
     */
    val CONTACTS = listOf(
        Contact("911", "Emergency", "Police, fire, or ambulance. Call 911 first for any immediate danger to life or property."),
        Contact("211", "Ontario 211", "Free, confidential community and social services: food, shelter, financial help, and local programs. Available 24/7 in many languages."),
        Contact("311", "Municipal services", "Non-emergency city services where available (Toronto, Hamilton, and other GTA municipalities): water, roads, waste, warming/cooling centres."),
        Contact("1-866-797-0000", "Health811 (Ontario)", "Free health advice from a registered nurse, 24/7. For urgent medical symptoms, call 911 instead."),
    )

    /**
     * Each body is a raw triple-quoted string, so its lines keep the source indentation.
     * trimIndent removes the smallest common indent from every line and drops the blank first and
     * last lines left by putting the quotes on their own lines. Here every bullet line has the
     * same indent, so each comes out starting directly with the bullet. If one line were indented
     * deeper, only its extra spaces would remain. Some figures appear in more than one body, such
     * as the fridge and freezer hold times and the generator clearance distance, so an edit to one
     * should be copied to the others.
     */
    val TOPICS = listOf(
        Topic(
            "Power outages",
            """
            • Keep fridge and freezer doors closed: a full freezer keeps food frozen about 48 hours (24 hours if half full); a fridge keeps food cold about 4 hours.
            • Use flashlights, not candles, to reduce fire risk.
            • Turn off or unplug appliances to avoid damage from power surges when power returns; leave one light on so you know when it is back.
            • Never use a generator, BBQ, or camp stove indoors or in a garage (carbon monoxide).
            • Check on elderly neighbours and anyone using powered medical equipment.
            • If it is very cold, close off unused rooms, dress in layers, and consider a municipal warming centre (call 311).
            """.trimIndent(),
        ),
        Topic(
            "Severe winter weather",
            """
            • Stay indoors if possible; avoid driving during whiteouts and freezing rain.
            • Dress in layers, cover exposed skin — frostbite can happen in minutes in extreme wind chill.
            • Keep an emergency kit: water, non-perishable food, flashlight, batteries, blankets, medications, phone power bank.
            • Watch for signs of hypothermia: shivering, confusion, slurred speech. Warm the person gradually and call 911 if severe.
            • Keep vents and furnace exhausts clear of snow to prevent carbon monoxide build-up.
            """.trimIndent(),
        ),
        Topic(
            "Flooding",
            """
            • Never drive or walk through flood water — 15 cm of moving water can knock you down; 30 cm can float a car.
            • Move to higher ground; avoid underpasses, ditches, and riverbanks.
            • If water enters your home, turn off electricity at the breaker only if you can do so safely and dry; otherwise leave and call for help.
            • Do not drink flood-contaminated water. Follow municipal boil-water notices.
            • Document damage with photos for insurance once safe.
            """.trimIndent(),
        ),
        Topic(
            "Drinking water safety",
            """
            • If a boil-water advisory is issued: bring water to a rolling boil for at least 1 minute, or use bottled water.
            • Store emergency water: about 4 litres per person per day for at least 3 days.
            • If tap water is discoloured or smells unusual after an outage or flood, do not drink it until authorities say it is safe.
            • Melted snow or rainwater is not automatically safe to drink — boil or treat it first.
            """.trimIndent(),
        ),
        Topic(
            "Food storage without power",
            """
            • Fridge: food stays safe about 4 hours if the door stays closed.
            • Freezer: about 48 hours full, 24 hours half full.
            • When in doubt, throw it out: discard perishable food (meat, dairy, cooked leftovers) held above 4°C for more than 2 hours.
            • Eat refrigerated food first, then frozen, then shelf-stable food.
            • Keep a manual can opener and shelf-stable meals in your emergency kit.
            """.trimIndent(),
        ),
        Topic(
            "Carbon monoxide (CO) risks",
            """
            • CO is colourless and odourless and can kill. Sources: generators, furnaces, fireplaces, gas stoves, BBQs, vehicles running in garages.
            • Never run a generator indoors, in a garage, or near windows/vents — keep it at least 6 metres (20 ft) from the home, exhaust pointing away.
            • Never heat your home with a gas oven or BBQ.
            • Symptoms: headache, dizziness, nausea, confusion. If suspected, get to fresh air immediately and call 911.
            • Keep working CO alarms on every level of your home, especially near bedrooms.
            """.trimIndent(),
        ),
        Topic(
            "Generator safety",
            """
            • Outdoors only, at least 6 metres (20 ft) from doors, windows, and vents.
            • Let it cool before refuelling; store fuel away from heat sources.
            • Plug appliances directly into the generator with heavy-duty outdoor extension cords, or use a properly installed transfer switch. Never back-feed power into home wiring — it can electrocute utility workers.
            • Keep the generator dry; do not use it in rain or standing water.
            • Offer neighbours a charging spot if you can — see the Community tab.
            """.trimIndent(),
        ),
        Topic(
            "Evacuation preparation",
            """
            • Grab-and-go bag: ID and documents (copies), cash, medications, phone charger/power bank, water, snacks, change of clothes, flashlight.
            • Know two ways out of your home and a family meeting point.
            • Plan for pets: leash/carrier, food, vaccination records.
            • If officials order evacuation, leave promptly and follow the routes they specify. Do not return until they say it is safe.
            • Tell a neighbour or family member where you are going.
            """.trimIndent(),
        ),
        Topic(
            "Medical equipment that needs electricity",
            """
            • Keep backup batteries charged for oxygen concentrators, CPAP, powered wheelchairs, and refrigerated medication.
            • Know how long your backup power lasts and where you can recharge (hospital, warming centre, neighbour with a generator).
            • Register with your electricity provider if you depend on life-sustaining equipment — ask about their medical priority / outage notification programs.
            • Keep a written list of medications, doses, and your care providers.
            • If equipment fails and health is at risk, call 911.
            """.trimIndent(),
        ),
        Topic(
            "Checking on elderly and vulnerable neighbours",
            """
            • Knock and check in during outages and extreme weather, especially neighbours who live alone.
            • Ask about heat, water, food, medications, and powered medical devices.
            • Offer phone charging, a warm drink, or help contacting family or 211.
            • Agree on a simple check-in signal (for example, curtains open by 9 a.m.).
            • If someone does not answer and you are worried, call the non-emergency police line or 911 if you believe there is immediate danger.
            """.trimIndent(),
        ),
    )
}
