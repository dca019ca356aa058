// Seed data of the stand-in for the Quizzie game's server (stubs/ only, never in the app): four seed topics of
// twelve multiple-choice questions each, plus the simple computed questions a topic created by name is given.
// Served options keep the order written here, so tests can find a question's answer with [correctIndexOf].
package app.baseline.stub

object SeedQuestions {
    data class Question(val text: String, val options: List<String>, val correctIndex: Int, val explanation: String)
    data class Topic(val id: String, val name: String, val questions: List<Question>)

    private fun q(text: String, a: String, b: String, c: String, d: String, correct: Int, why: String) =
        Question(text, listOf(a, b, c, d), correct, why)

    val topics: List<Topic> = listOf(
        Topic("science", "Science", listOf(
            q("What is the chemical symbol for gold?", "Au", "Ag", "Gd", "Go", 0, "Au comes from the Latin word aurum."),
            q("How many bones are in the adult human body?", "186", "206", "226", "246", 1, "An adult skeleton has 206 bones."),
            q("Which planet is known as the Red Planet?", "Venus", "Jupiter", "Mars", "Mercury", 2, "Iron oxide dust makes Mars look red."),
            q("Which gas do plants take in for photosynthesis?", "Oxygen", "Nitrogen", "Helium", "Carbon dioxide", 3, "Plants turn carbon dioxide and water into sugar."),
            q("At what temperature does water boil at sea level?", "100 °C", "90 °C", "110 °C", "120 °C", 0, "Water boils at 100 °C at sea-level pressure."),
            q("What is the hardest natural substance?", "Quartz", "Diamond", "Granite", "Iron", 1, "Diamond tops the Mohs scale at 10."),
            q("Which particle carries a negative charge?", "Proton", "Neutron", "Electron", "Photon", 2, "Electrons are negatively charged."),
            q("What is the largest organ of the human body?", "Liver", "Brain", "Lungs", "Skin", 3, "The skin is the body's largest organ."),
            q("Which force keeps the planets in orbit around the Sun?", "Gravity", "Magnetism", "Friction", "Tension", 0, "The Sun's gravity holds the planets in orbit."),
            q("What is H2O more commonly called?", "Salt", "Water", "Bleach", "Ammonia", 1, "Two hydrogen atoms and one oxygen atom make water."),
            q("How many planets are in the Solar System?", "7", "9", "8", "10", 2, "Since 2006 the Solar System has eight planets."),
            q("Roughly how fast does light travel?", "3,000 km/s", "30,000 km/s", "3 million km/s", "300,000 km/s", 3, "Light travels at about 300,000 km per second."),
        )),
        Topic("history", "History", listOf(
            q("In which year did the Second World War end?", "1945", "1939", "1918", "1950", 0, "The war ended in 1945."),
            q("Who was the first President of the United States?", "Abraham Lincoln", "George Washington", "Thomas Jefferson", "John Adams", 1, "George Washington took office in 1789."),
            q("Which civilisation built the pyramids of Giza?", "The Romans", "The Greeks", "The Egyptians", "The Persians", 2, "The ancient Egyptians built them as royal tombs."),
            q("In which year did the Berlin Wall fall?", "1961", "1979", "1991", "1989", 3, "The wall fell in November 1989."),
            q("Who was the first person to walk on the Moon?", "Neil Armstrong", "Buzz Aldrin", "Yuri Gagarin", "Michael Collins", 0, "Neil Armstrong stepped out in July 1969."),
            q("Which ship sank on its maiden voyage in 1912?", "Lusitania", "Titanic", "Britannic", "Olympic", 1, "The Titanic struck an iceberg in April 1912."),
            q("Julius Caesar was a leader of which ancient state?", "Carthage", "Sparta", "Rome", "Persia", 2, "Caesar led Rome as general and dictator."),
            q("Who painted the Mona Lisa?", "Michelangelo", "Raphael", "Donatello", "Leonardo da Vinci", 3, "Leonardo da Vinci painted it in the early 1500s."),
            q("In which country did the Industrial Revolution begin?", "Britain", "France", "Germany", "The United States", 0, "It began in Britain in the 18th century."),
            q("Who was the first woman to win a Nobel Prize?", "Florence Nightingale", "Marie Curie", "Ada Lovelace", "Rosalind Franklin", 1, "Marie Curie won the Physics prize in 1903."),
            q("Which wall was built to guard China's northern border?", "Hadrian's Wall", "The Berlin Wall", "The Great Wall", "The Western Wall", 2, "The Great Wall guarded China's north."),
            q("In which year did Columbus first reach the Americas?", "1412", "1592", "1512", "1492", 3, "Columbus landed in the Caribbean in 1492."),
        )),
        Topic("geography", "Geography", listOf(
            q("What is the capital of France?", "Paris", "Lyon", "Marseille", "Nice", 0, "Paris is the capital of France."),
            q("Which is the longest river in Africa?", "Congo", "Nile", "Niger", "Zambezi", 1, "The Nile runs about 6,650 km."),
            q("What is the largest ocean on Earth?", "Atlantic", "Indian", "Pacific", "Arctic", 2, "The Pacific covers about a third of the planet."),
            q("On which continent is Kenya?", "Asia", "South America", "Europe", "Africa", 3, "Kenya is in East Africa."),
            q("What is the capital of Japan?", "Tokyo", "Kyoto", "Osaka", "Nagoya", 0, "Tokyo has been the capital since 1868."),
            q("What is the tallest mountain above sea level?", "K2", "Mount Everest", "Kangchenjunga", "Kilimanjaro", 1, "Everest stands about 8,849 m high."),
            q("Which is the largest hot desert?", "Gobi", "Kalahari", "Sahara", "Atacama", 2, "The Sahara spans much of North Africa."),
            q("What is the capital of Australia?", "Sydney", "Melbourne", "Perth", "Canberra", 3, "Canberra was built to be the capital."),
            q("Which country is shaped like a boot?", "Italy", "Spain", "Greece", "Portugal", 0, "Italy's peninsula looks like a boot."),
            q("Which city does the River Thames flow through?", "Paris", "London", "Dublin", "Edinburgh", 1, "The Thames flows through London."),
            q("What is the smallest country in the world?", "Monaco", "Malta", "Vatican City", "San Marino", 2, "Vatican City covers about 0.44 km²."),
            q("Which line divides the Northern and Southern hemispheres?", "Prime Meridian", "Tropic of Cancer", "Arctic Circle", "Equator", 3, "The Equator sits at 0° latitude."),
        )),
        Topic("music", "Music", listOf(
            q("How many strings does a standard guitar have?", "6", "4", "5", "7", 0, "A standard guitar has six strings."),
            q("Who composed the Moonlight Sonata?", "Mozart", "Beethoven", "Bach", "Chopin", 1, "Beethoven wrote it in 1801."),
            q("How many keys does a standard piano have?", "66", "76", "88", "98", 2, "A standard piano has 88 keys."),
            q("Which instrument has keys, pedals and hammers?", "Violin", "Flute", "Trumpet", "Piano", 3, "Piano keys drive hammers that strike strings."),
            q("Which band recorded \"Hey Jude\"?", "The Beatles", "The Rolling Stones", "Queen", "ABBA", 0, "The Beatles released it in 1968."),
            q("How many lines does a musical staff have?", "4", "5", "6", "7", 1, "A staff has five lines."),
            q("Which family of instruments does the trumpet belong to?", "Woodwind", "Strings", "Brass", "Percussion", 2, "The trumpet is a brass instrument."),
            q("What does \"forte\" mean in music?", "Slowly", "Softly", "Quickly", "Loudly", 3, "Forte is Italian for strong, meaning loud."),
            q("Who composed The Four Seasons?", "Antonio Vivaldi", "George Frideric Handel", "Joseph Haydn", "Franz Schubert", 0, "Vivaldi wrote The Four Seasons around 1720."),
            q("Which term means gradually getting louder?", "Diminuendo", "Crescendo", "Staccato", "Legato", 1, "Crescendo means growing louder."),
            q("How many musicians play in a quartet?", "Two", "Three", "Four", "Five", 2, "A quartet has four players."),
            q("Which is the highest female singing voice?", "Alto", "Mezzo-soprano", "Contralto", "Soprano", 3, "Soprano is the highest voice type."),
        )),
    )

    /** The questions a topic created by [name] is given: simple sums, computed from the name. */
    fun generate(name: String): List<Question> {
        val h = name.lowercase().hashCode() and 0x7fff
        return List(10) { i ->
            val a = 2 + (h + i * 7) % 20
            val b = 3 + (h / 3 + i * 5) % 15
            val sum = a + b
            val wrong = listOf(sum + 1, sum - 1, sum + 10)
            val at = (h + i) % 4
            val options = wrong.map { it.toString() }.toMutableList().apply { add(at, sum.toString()) }
            Question("$name warm-up #${i + 1}: what is $a + $b?", options, at, "$a + $b = $sum.")
        }
    }

    /** The index of the right option of a seed or generated question with this text, or null. */
    fun correctIndexOf(text: String): Int? =
        topics.flatMap { it.questions }.firstOrNull { it.text == text }?.correctIndex
            ?: Regex("^(.*) warm-up #\\d+: ").find(text)?.let { m -> generate(m.groupValues[1]).firstOrNull { it.text == text }?.correctIndex }
}
