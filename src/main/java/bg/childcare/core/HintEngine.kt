/*
 * Turns a question into an ordered plan of at most three hint sentences and hands them out one at
 * a time. next is the gate: it checks the hints switch, grade and subject, then indexes into the
 * plan that planFor builds, using the count of steps the caller has already revealed. planFor uses
 * steps stored on the question when there are any. Otherwise it walks a fixed cascade of keyword
 * tests: language topics first, then grade-specific arithmetic, then general math. The first match
 * wins. Nothing is cached, and each call rebuilds the plan, so the caller owns the revealed-step
 * counter and advances it between calls.
 */
package bg.childcare.core

object HintEngine {
    fun next(question: Question, hintsEnabled: Boolean, revealedSteps: Int): String? {
        // Only grade-1 questions whose subject is exactly math pass. The language rules and the
        // grade-2 and other math rules in planFor are reached only when planFor is called
        // directly.
        if (!hintsEnabled || question.grade != 1 || question.subject != "math") return null
        // getOrNull yields null once the counter runs past the plan, and also for a negative
        // counter. Example: with a two-step plan, counters 0 and 1 give the two hints and 2 gives
        // null.
        return planFor(question).steps.getOrNull(revealedSteps)
    }

    /**
     * The order of the if blocks is the priority, so moving a block changes which hints
     * overlapping prompts get. Keyword tests are plain substring checks on lowercased text, so an
     * uppercase X counts the same as x. Every path returns at least one step.
     */
    fun planFor(question: Question): HintPlan {
        // Steps stored on the question override every rule and are cut to the first three; a
        // shorter list is used as is.
        if (question.hintSteps.isNotEmpty()) return HintPlan(question.hintSteps.take(3))
        // Math rules read the prompt, while language rules read the topic.
        val prompt = question.prompt.lowercase()
        val topic = question.topic.lowercase()

        // Language rules need the subject to match exactly and then choose by a topic stem. A stem
        // matches inside longer words, so one stem covers several word forms.
        if (question.subject == "bulgarian_language_literature" && (topic.contains("звук") || topic.contains("буква"))) {
            return HintPlan(
                listOf(
                    "Представи си буквите като цветни кубчета: тях ги виждаме и пишем.",
                    "Кажи думата на глас и помисли: чуваш ли звук или виждаш буквено кубче?"
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && topic.contains("срич")) {
            return HintPlan(
                listOf(
                    "Кажи думата бавно и сложи по едно цветно кубче за всяка част, която чуваш.",
                    "Броят на кубчетата ти показва броя на сричките."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && (topic.contains("дума и изречение") || topic.contains("изречение и дума"))) {
            return HintPlan(
                listOf(
                    "Думата е кратко име. Изречението казва цяла мисъл.",
                    "Потърси вариант, който може да стои сам и има завършена мисъл."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && topic.contains("правопис")) {
            return HintPlan(
                listOf(
                    "Прочети думата бавно, буква по буква.",
                    "Виж коя буква липсва или не е на правилното място."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && topic.contains("азбуч")) {
            return HintPlan(
                listOf(
                    "Сравни първите букви на думите.",
                    "По-рано в азбуката идва думата с по-ранна първа различна буква."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && topic.contains("вид на изречението")) {
            return HintPlan(
                listOf(
                    "Виж какво казва изречението: пита, съобщава, заповядва или възкликва.",
                    "Въпросителният знак ? често ти показва, че изречението пита."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && (topic.contains("дума и значение") || topic.contains("думи по значение"))) {
            return HintPlan(
                listOf(
                    "Помисли какво означава думата в изречението.",
                    "Избери отговора, който има същия смисъл в този случай."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && topic.contains("препинател")) {
            return HintPlan(
                listOf(
                    "Въпросът завършва с въпросителен знак: ?",
                    "Радостно или силно изречение може да завършва с !"
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && topic.contains("части на речта")) {
            return HintPlan(
                listOf(
                    "Попитай се: това име ли е, действие ли е или признак?",
                    "Име е „котка“, действие е „тича“, а признак е „бърз“."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && (topic.contains("близко") || topic.contains("противополож"))) {
            return HintPlan(
                listOf(
                    "Потърси дума със същия или с обратния смисъл.",
                    "Например „голям“ и „малък“ са думи с обратен смисъл."
                )
            )
        }

        // This rule's broader meaning stem also occurs inside the phrase matched by the earlier
        // meaning rule, so that rule must stay above this one to keep its own hints.
        if (question.subject == "bulgarian_language_literature" && (topic.contains("текст") || topic.contains("основна мисъл") || topic.contains("значение"))) {
            return HintPlan(
                listOf(
                    "Прочети текста още веднъж и потърси най-важната му мисъл.",
                    "Избери отговор, който говори за целия текст, не само за една дума."
                )
            )
        }

        if (question.subject == "bulgarian_language_literature" && (topic.contains("общуване") || topic.contains("учтив"))) {
            return HintPlan(
                listOf(
                    "Избери думите, които звучат учтиво и добронамерено.",
                    "Помисли как би искал някой да говори с теб."
                )
            )
        }

        // Catch-all for the language subject, so no language question falls through to the math
        // rules below.
        if (question.subject == "bulgarian_language_literature") {
            return HintPlan(
                listOf(
                    "Прочети въпроса бавно, сякаш подреждаш цветни буквени кубчета.",
                    "Потърси дума от въпроса, която ти подсказва верния отговор."
                )
            )
        }

        // For grade 1, addition is tested before subtraction, so a prompt such as 5 + -2 gets the
        // addition hints.
        if (question.grade == 1 && (prompt.contains("+") || prompt.contains("събира"))) {
            return HintPlan(
                listOf(
                    "Нарисувай първата група ябълки, после добави втората група.",
                    "Преброй всички ябълки спокойно, една по една."
                )
            )
        }
        // Both the ASCII hyphen and the U+2212 minus sign count as subtraction.
        if (question.grade == 1 && (prompt.contains("-") || prompt.contains("−") || prompt.contains("изваж"))) {
            return HintPlan(
                listOf(
                    "Представи си кошничка с ягоди и махни толкова ягоди, колкото показва задачата.",
                    "Преброй колко ягоди остават в кошничката."
                )
            )
        }

        // For grade 2, subtraction is checked before multiplication and addition, so it wins when
        // a prompt mixes them.
        if (question.grade == 2 && (prompt.contains("-") || prompt.contains("−") || prompt.contains("изваж"))) {
            return HintPlan(
                listOf(
                    "Представи си редица моркова и зачеркни толкова, колкото трябва да махнеш.",
                    "Преброй незачеркнатите моркова - те са това, което остава."
                )
            )
        }

        // An equals sign excludes this rule. Example: 3 x 4 gets the grouping hints, while x + 2 =
        // 5 skips this rule and is taken by the grade-2 addition rule.
        if (question.grade == 2 && !prompt.contains("=") && (prompt.contains("x") || prompt.contains("×") || prompt.contains("умнож"))) {
            return HintPlan(
                listOf(
                    "Подреди еднакви групи моркови в малки кутии.",
                    "Преброй колко моркова има във всички кутии."
                )
            )
        }

        if (question.grade == 2 && (prompt.contains("+") || prompt.contains("събира"))) {
            return HintPlan(
                listOf(
                    "Събери двете групи плодове в една купичка.",
                    "Преброй всички плодове в купичката, без да прескачаш."
                )
            )
        }

        // An unknown together with an equals sign means an equation to solve
        if ((prompt.contains("x") || prompt.contains("уравнен")) && prompt.contains("=")) {
            // This rule is reached only after the grade rules above have declined. For grade 1, a
            // prompt with + is therefore handled as addition even when it also has x and =.
            return HintPlan(
                listOf(
                    "Открий кое обратно действие ще остави неизвестното само.",
                    "Направи еднакво действие от двете страни на равенството.",
                    "Провери, като заместиш полученото число вместо неизвестното."
                )
            )
        }
        // Percent is tested before the geometry, unit and fraction rules, so a prompt mixing %
        // with their keywords gets the percent plan.
        if (prompt.contains("%")) {
            return HintPlan(
                listOf(
                    "Първо намери колко е един процент или десет процента от числото.",
                    "После умножи тази част, докато получиш търсения процент.",
                    "Провери дали резултатът е логична част от цялото."
                )
            )
        }

        // Both words must appear; either one alone falls through to later rules.
        if (prompt.contains("обиколка") && prompt.contains("квадрат")) {
            return HintPlan(
                listOf(
                    "Квадратът има четири равни страни.",
                    "За обиколката събери дължините на четирите страни."
                )
            )
        }

        // This plan has a single step, so next already returns null at counter 1.
        if (prompt.contains("сантиметр") && prompt.contains("метър")) {
            return HintPlan(
                listOf(
                    "Спомни си на колко равни сантиметра е разделен един метър."
                )
            )
        }

        // The two steps divide the total price by the count, then check by multiplying back.
        if (prompt.contains("тетрадки") && prompt.contains("струва")) {
            return HintPlan(
                listOf(
                    "Раздели общата цена на броя тетрадки.",
                    "Провери, като умножиш цената на една тетрадка по броя им."
                )
            )
        }

        // The phrase is matched as a whole, so the equal-fractions plan needs both words together.
        if (prompt.contains("една половина")) {
            return HintPlan(
                listOf(
                    "При равни дроби числителят и знаменателят са умножени с едно и също число.",
                    "Провери коя дроб може да се съкрати до една втора."
                )
            )
        }

        // A slash together with a plus is read as adding fractions. It comes before the
        // multiply-add rule, so a prompt with /, x and + gets the fraction plan.
        if (prompt.contains("/") && prompt.contains("+")) {
            return HintPlan(
                listOf(
                    "Преобразувай дробите така, че да имат еднакви знаменатели.",
                    "Събери числителите, а общия знаменател запази."
                )
            )
        }

        // Multiplication mixed with addition: order of operations
        if ((prompt.contains("x") || prompt.contains("×")) && prompt.contains("+")) {
            // Needs both a multiplication sign and a plus; the steps remind that multiplication
            // goes first.
            return HintPlan(
                listOf(
                    "Първо извърши умножението.",
                    "След това прибави останалото число.",
                    "Провери реда на действията още веднъж."
                )
            )
        }

        // Choice questions that no keyword rule above claimed get generic compare-the-options
        // steps. They come ahead of the negative-number and single-operation rules.
        if (question.answerType == "choice") {
            return HintPlan(
                listOf(
                    "Прочети внимателно всички възможности.",
                    "Сравни всяка възможност с условието.",
                    "Избери тази, която отговаря на въпроса."
                )
            )
        }

        // A negative number at the start or after whitespace
        if (Regex("(^|\\s)[−-]\\d").containsMatchIn(prompt)) {
            // Example: -3 + 5 matches at the start and 4 + −2 matches after the space. 7 - 3 does
            // not match, because the sign is followed by a space rather than a digit. A matching
            // prompt takes this plan even when it also contains +.
            return HintPlan(
                listOf(
                    "Започни от отрицателното число върху числовата ос.",
                    "При събиране с положително число се придвижи надясно.",
                    "Преброй внимателно всички стъпки."
                )
            )
        }
        // Any remaining prompt with + or the addition stem lands here, whatever its grade.
        if (prompt.contains("+") || prompt.contains("събира")) {
            return HintPlan(
                listOf(
                    "Започни от първото число и преброй напред с второто.",
                    "При по-големи числа събирай еднаквите разряди: единици с единици.",
                    "Провери със събиране в обратен ред."
                )
            )
        }
        // Reached only when the prompt has no + and no addition stem, since the addition rule
        // above would have taken it.
        if (prompt.contains("-") || prompt.contains("−") || prompt.contains("изваж")) {
            return HintPlan(
                listOf(
                    "Започни от първото число и преброй назад с второто.",
                    "При по-големи числа изваждай еднаквите разряди: единици от единици.",
                    "Провери, като събереш разликата и изваденото число."
                )
            )
        }
        // Example: 6 x 7 arrives here, while 6 x 7 = ? was already taken by the equation rule.
        if (prompt.contains("x") || prompt.contains("×") || prompt.contains("умнож")) {
            return HintPlan(
                listOf(
                    "Умножението показва равни групи. Например 3 по 4 са 3 групи по 4.",
                    "Използвай таблицата за умножение или събери равните групи.",
                    "Провери с делене."
                )
            )
        }
        // A colon, the ÷ sign or the division stem selects the division plan.
        if (prompt.contains(":") || prompt.contains("÷") || prompt.contains("делен")) {
            return HintPlan(
                listOf(
                    "Разпредели първото число в равни групи.",
                    "Потърси кое число, умножено по делителя, дава делимото.",
                    "Провери с умножение."
                )
            )
        }
        // Fallback when no rule matched; it gives general problem-solving steps so the plan is
        // never empty.
        return HintPlan(
            listOf(
                "Прочети задачата бавно. Какво трябва да намериш?",
                "Избери действие, което свързва дадените числа.",
                "Направи малка рисунка или сметни на лист, ако това ти помага."
            )
        )
    }
}
