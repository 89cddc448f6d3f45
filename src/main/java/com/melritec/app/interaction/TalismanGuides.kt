/*
 * Maps a pattern key to a talisman template built from hard-coded ink-stroke data. Each template
 * carries an id, a name, provenance text, a source URL, a license note and a list of strokes. Each
 * stroke is an ordered list of InkPoint coordinate pairs. Only the keys "barrier", "sigil" and
 * "slash" have their own data, and every other key resolves to the "sigil" template. Nothing is
 * cached or shared between calls, so the object holds no mutable state and calls need no
 * particular order.
 */
package com.melritec.app.interaction

/**
 * A stateless singleton, so callers use TalismanGuides.get directly without creating an instance.
 * Every coordinate in the stroke tables below lies between 0 and 1. Strokes often begin on a point
 * that appears in an earlier stroke, where two strokes meet. For example, in "sigil" the second
 * stroke runs from (0.11627, 0.22773) to (0.14137, 0.24028), and the second point is also a vertex
 * of the first stroke. Editing a shared point in one stroke without changing its twin opens a gap
 * in the drawn figure.
 */
object TalismanGuides {
    /**
     * A compile-time constant that sits beside the template data in this object. get never reads
     * it, so changing the stroke tables does not change this value unless it is edited too.
     */
    const val VERSION = "daoist-v1"

    /**
     * Matches the key by exact, case-sensitive string equality, so "Barrier" or " barrier" fall
     * through to else. The else branch recurses once with "sigil", which hits its own branch, so
     * the recursion always ends after one extra call. An empty or unknown key therefore yields the
     * "zhuishen" template rather than an error. Each call builds a new TalismanTemplate and new
     * stroke lists, so two calls with the same key give equal-valued but distinct objects. Callers
     * should not rely on identity or on caching. Within each template, strokes are stored in list
     * order, and each stroke in these tables has at least two points.
     */
    fun get(pattern: String): TalismanTemplate = when (pattern) {
        "barrier" -> TalismanTemplate(
            id = "fushen",
            name = "縛神符",
            provenance = "靈寶淨明天樞都司法院須知法文",
            sourceUrl = "https://commons.wikimedia.org/wiki/File:%E9%9D%88%E5%AF%B6%E6%B7%A8%E6%98%8E%E5%A4%A9%E6%A8%9E%E9%83%BD%E5%8F%B8%E6%B3%95%E9%99%A2%E9%A0%88%E7%9F%A5%E6%B3%95%E6%96%87-%E7%B8%9B%E7%A5%9E%E7%AC%A6.svg",
            licenseNote = "按原图中心线重建的游戏临摹顺序，未获传统笔顺验证。",
            strokes = listOf(
                listOf(InkPoint(0.85636, 0.14049), InkPoint(0.84585, 0.14805), InkPoint(0.51997, 0.14175), InkPoint(0.50526, 0.14427), InkPoint(0.18569, 0.14553), InkPoint(0.14364, 0.14932)),
                listOf(InkPoint(0.31604, 0.20230), InkPoint(0.30973, 0.21491), InkPoint(0.29501, 0.21870), InkPoint(0.20881, 0.21870), InkPoint(0.16677, 0.21617)),
                listOf(InkPoint(0.30763, 0.21617), InkPoint(0.31814, 0.22753), InkPoint(0.31814, 0.25023), InkPoint(0.30973, 0.26411), InkPoint(0.31814, 0.27294), InkPoint(0.32024, 0.31457), InkPoint(0.32655, 0.31835), InkPoint(0.36019, 0.31961)),
                listOf(InkPoint(0.59776, 0.18842), InkPoint(0.60617, 0.20356), InkPoint(0.59987, 0.21491), InkPoint(0.60617, 0.23005), InkPoint(0.60617, 0.24897), InkPoint(0.59566, 0.26285), InkPoint(0.54100, 0.26789), InkPoint(0.48003, 0.26789), InkPoint(0.43798, 0.26537)),
                listOf(InkPoint(0.43798, 0.21870), InkPoint(0.55782, 0.21996)),
                listOf(InkPoint(0.83744, 0.20356), InkPoint(0.83954, 0.20987), InkPoint(0.83113, 0.21996), InkPoint(0.77857, 0.21996), InkPoint(0.70499, 0.21491)),
                listOf(InkPoint(0.83113, 0.21996), InkPoint(0.84585, 0.23636), InkPoint(0.84585, 0.26285), InkPoint(0.83744, 0.27168), InkPoint(0.81642, 0.27420), InkPoint(0.74704, 0.27420), InkPoint(0.70709, 0.27042)),
                listOf(InkPoint(0.15836, 0.25780), InkPoint(0.16677, 0.26285), InkPoint(0.20251, 0.26663), InkPoint(0.28450, 0.26663), InkPoint(0.30973, 0.26411)),
                listOf(InkPoint(0.59566, 0.26285), InkPoint(0.60617, 0.27294), InkPoint(0.60617, 0.31709), InkPoint(0.59987, 0.32213), InkPoint(0.58515, 0.32213), InkPoint(0.57884, 0.31961), InkPoint(0.45270, 0.31835)),
                listOf(InkPoint(0.83744, 0.27168), InkPoint(0.84795, 0.28177), InkPoint(0.84585, 0.32213), InkPoint(0.70499, 0.31835), InkPoint(0.69658, 0.31961)),
                listOf(InkPoint(0.32024, 0.31457), InkPoint(0.14364, 0.31583)),
                listOf(InkPoint(0.32655, 0.31835), InkPoint(0.32235, 0.32592), InkPoint(0.32655, 0.36502)),
                listOf(InkPoint(0.59987, 0.32213), InkPoint(0.60617, 0.33096), InkPoint(0.60407, 0.33475), InkPoint(0.61038, 0.36502)),
                listOf(InkPoint(0.84795, 0.32213), InkPoint(0.84375, 0.33096), InkPoint(0.84585, 0.37385)),
                listOf(InkPoint(0.87949, 0.32087), InkPoint(0.84585, 0.32213)),
                listOf(InkPoint(0.14364, 0.37385), InkPoint(0.16677, 0.39151), InkPoint(0.19620, 0.38521), InkPoint(0.47582, 0.38899), InkPoint(0.50736, 0.39908), InkPoint(0.51367, 0.39908), InkPoint(0.54730, 0.39025), InkPoint(0.60197, 0.39025), InkPoint(0.66925, 0.39404), InkPoint(0.81011, 0.39656), InkPoint(0.84375, 0.40539), InkPoint(0.88790, 0.39278)),
                listOf(InkPoint(0.16677, 0.39151), InkPoint(0.15836, 0.40918), InkPoint(0.16046, 0.46342), InkPoint(0.17097, 0.47351), InkPoint(0.18989, 0.47099), InkPoint(0.38542, 0.47351), InkPoint(0.41485, 0.47603), InkPoint(0.45270, 0.47603), InkPoint(0.45900, 0.47856), InkPoint(0.51787, 0.47603), InkPoint(0.51997, 0.46089), InkPoint(0.50946, 0.41422), InkPoint(0.51156, 0.39908)),
                listOf(InkPoint(0.84795, 0.40539), InkPoint(0.85005, 0.46973), InkPoint(0.83744, 0.48234), InkPoint(0.82062, 0.47856), InkPoint(0.76596, 0.47603), InkPoint(0.66504, 0.47603), InkPoint(0.57043, 0.47225), InkPoint(0.51997, 0.47477)),
                listOf(InkPoint(0.17097, 0.47351), InkPoint(0.16046, 0.48612), InkPoint(0.15836, 0.54037), InkPoint(0.16046, 0.55298), InkPoint(0.16887, 0.55803), InkPoint(0.49895, 0.55803), InkPoint(0.50946, 0.55424), InkPoint(0.51577, 0.54541), InkPoint(0.51787, 0.47603)),
                listOf(InkPoint(0.83744, 0.48234), InkPoint(0.84585, 0.49243), InkPoint(0.85005, 0.55046), InkPoint(0.84585, 0.56307), InkPoint(0.87108, 0.58326)),
                listOf(InkPoint(0.16466, 0.55677), InkPoint(0.13733, 0.57064), InkPoint(0.11631, 0.57821)),
                listOf(InkPoint(0.50946, 0.55424), InkPoint(0.52838, 0.56055), InkPoint(0.75544, 0.56181), InkPoint(0.82693, 0.56560), InkPoint(0.84585, 0.56307)),
                listOf(InkPoint(0.14995, 0.64381), InkPoint(0.17307, 0.65137), InkPoint(0.20671, 0.65390), InkPoint(0.47162, 0.65894), InkPoint(0.50315, 0.66651), InkPoint(0.51156, 0.68165), InkPoint(0.50946, 0.75355), InkPoint(0.51367, 0.76364), InkPoint(0.49895, 0.77247), InkPoint(0.48844, 0.77247), InkPoint(0.46951, 0.76617), InkPoint(0.42957, 0.76238), InkPoint(0.20461, 0.75734), InkPoint(0.16466, 0.75481), InkPoint(0.15625, 0.74977)),
                listOf(InkPoint(0.88369, 0.66273), InkPoint(0.53049, 0.66020), InkPoint(0.50526, 0.66777)),
                listOf(InkPoint(0.87949, 0.76112), InkPoint(0.85846, 0.76743), InkPoint(0.82272, 0.76995), InkPoint(0.60407, 0.76491), InkPoint(0.53469, 0.76617), InkPoint(0.52628, 0.76364), InkPoint(0.51367, 0.76364)),
                listOf(InkPoint(0.49895, 0.77247), InkPoint(0.50946, 0.79896), InkPoint(0.50946, 0.83429), InkPoint(0.51367, 0.85573), InkPoint(0.50946, 0.86204), InkPoint(0.49474, 0.86582), InkPoint(0.13102, 0.86708)),
                listOf(InkPoint(0.88159, 0.85447), InkPoint(0.86267, 0.86456), InkPoint(0.84585, 0.86961), InkPoint(0.80170, 0.87339), InkPoint(0.54100, 0.86961), InkPoint(0.50946, 0.86204))
            )
        )
        "sigil" -> TalismanTemplate(
            id = "zhuishen",
            name = "追神符",
            provenance = "靈寶淨明天樞都司法院須知法文",
            sourceUrl = "https://commons.wikimedia.org/wiki/File:%E9%9D%88%E5%AF%B6%E6%B7%A8%E6%98%8E%E5%A4%A9%E6%A8%9E%E9%83%BD%E5%8F%B8%E6%B3%95%E9%99%A2%E9%A0%88%E7%9F%A5%E6%B3%95%E6%96%87-%E8%BF%BD%E7%A5%9E%E7%AC%A6.svg",
            licenseNote = "按原图中心线重建的游戏临摹顺序，未获传统笔顺验证。",
            strokes = listOf(
                listOf(InkPoint(0.12464, 0.13488), InkPoint(0.14346, 0.14116), InkPoint(0.21665, 0.14492), InkPoint(0.38812, 0.14743), InkPoint(0.64115, 0.14743), InkPoint(0.85236, 0.13238), InkPoint(0.86282, 0.14367), InkPoint(0.87745, 0.20640), InkPoint(0.87745, 0.21769), InkPoint(0.87327, 0.22397), InkPoint(0.86491, 0.22899), InkPoint(0.85445, 0.23150), InkPoint(0.76035, 0.23275), InkPoint(0.64743, 0.23777), InkPoint(0.28566, 0.23651), InkPoint(0.16646, 0.23401), InkPoint(0.14137, 0.24028), InkPoint(0.13509, 0.25408), InkPoint(0.13509, 0.31305), InkPoint(0.14137, 0.39210), InkPoint(0.13928, 0.50376), InkPoint(0.14555, 0.54642), InkPoint(0.15810, 0.84002), InkPoint(0.14137, 0.86386), InkPoint(0.12882, 0.87264)),
                listOf(InkPoint(0.11627, 0.22773), InkPoint(0.14137, 0.24028)),
                listOf(InkPoint(0.54496, 0.26412), InkPoint(0.54705, 0.28419), InkPoint(0.53869, 0.31431), InkPoint(0.53450, 0.31932), InkPoint(0.53241, 0.33187), InkPoint(0.52196, 0.33814), InkPoint(0.47595, 0.33313), InkPoint(0.35885, 0.33062), InkPoint(0.35048, 0.32811)),
                listOf(InkPoint(0.53241, 0.33187), InkPoint(0.54287, 0.33187), InkPoint(0.55542, 0.33564), InkPoint(0.63697, 0.33187), InkPoint(0.70180, 0.33187), InkPoint(0.71643, 0.33689), InkPoint(0.72062, 0.34065), InkPoint(0.72062, 0.35446), InkPoint(0.70598, 0.39084), InkPoint(0.69134, 0.41719), InkPoint(0.67252, 0.44103), InkPoint(0.64534, 0.45860), InkPoint(0.63070, 0.45483), InkPoint(0.60560, 0.44354)),
                listOf(InkPoint(0.52196, 0.33814), InkPoint(0.51987, 0.34818), InkPoint(0.48850, 0.38331), InkPoint(0.42158, 0.44479), InkPoint(0.40276, 0.45483)),
                listOf(InkPoint(0.23756, 0.50376), InkPoint(0.27520, 0.50878), InkPoint(0.30029, 0.50878), InkPoint(0.32121, 0.50502), InkPoint(0.33375, 0.50502)),
                listOf(InkPoint(0.34003, 0.50878), InkPoint(0.33584, 0.56273), InkPoint(0.31284, 0.70828), InkPoint(0.30657, 0.72334), InkPoint(0.27102, 0.77101), InkPoint(0.26265, 0.77603)),
                listOf(InkPoint(0.33584, 0.48118), InkPoint(0.33794, 0.49498), InkPoint(0.33375, 0.49875), InkPoint(0.33375, 0.50502), InkPoint(0.34003, 0.50878), InkPoint(0.47595, 0.51004), InkPoint(0.49059, 0.51380), InkPoint(0.50105, 0.52509), InkPoint(0.49686, 0.58657), InkPoint(0.47177, 0.74717), InkPoint(0.45504, 0.76474), InkPoint(0.44458, 0.76474), InkPoint(0.42367, 0.75721)),
                listOf(InkPoint(0.52196, 0.49624), InkPoint(0.51568, 0.50251), InkPoint(0.49268, 0.51506)),
                listOf(InkPoint(0.66206, 0.49373), InkPoint(0.66834, 0.50502), InkPoint(0.66834, 0.52258), InkPoint(0.66206, 0.53388), InkPoint(0.65788, 0.60288), InkPoint(0.64534, 0.64554), InkPoint(0.63488, 0.71079), InkPoint(0.62024, 0.75972), InkPoint(0.60769, 0.78482), InkPoint(0.59097, 0.80740)),
                listOf(InkPoint(0.59515, 0.51255), InkPoint(0.63906, 0.51380), InkPoint(0.70389, 0.51004), InkPoint(0.78544, 0.51004), InkPoint(0.80635, 0.51129), InkPoint(0.81472, 0.51380), InkPoint(0.82308, 0.52258), InkPoint(0.80845, 0.75219), InkPoint(0.80217, 0.76599), InkPoint(0.78544, 0.77729), InkPoint(0.77499, 0.77729), InkPoint(0.75198, 0.76850)),
                listOf(InkPoint(0.45504, 0.76474), InkPoint(0.46131, 0.77227))
            )
        )
        "slash" -> TalismanTemplate(
            id = "leifu",
            name = "雷符",
            provenance = "靈寶淨明天樞都司法院須知法文",
            sourceUrl = "https://commons.wikimedia.org/wiki/File:%E9%9D%88%E5%AF%B6%E6%B7%A8%E6%98%8E%E5%A4%A9%E6%A8%9E%E9%83%BD%E5%8F%B8%E6%B3%95%E9%99%A2%E9%A0%88%E7%9F%A5%E6%B3%95%E6%96%87-%E9%9B%B7%E7%AC%A6.svg",
            licenseNote = "按原图中心线重建的游戏临摹顺序，未获传统笔顺验证。",
            strokes = listOf(
                listOf(InkPoint(0.43581, 0.11924), InkPoint(0.52301, 0.11924)),
                listOf(InkPoint(0.44550, 0.08436), InkPoint(0.49879, 0.08581), InkPoint(0.50606, 0.08291), InkPoint(0.51332, 0.08581)),
                listOf(InkPoint(0.45519, 0.13668), InkPoint(0.45519, 0.19336)),
                listOf(InkPoint(0.48668, 0.14249), InkPoint(0.49152, 0.14540), InkPoint(0.50848, 0.14104), InkPoint(0.52059, 0.14249)),
                listOf(InkPoint(0.27111, 0.18464), InkPoint(0.34862, 0.18464), InkPoint(0.35346, 0.18173), InkPoint(0.36073, 0.18464)),
                listOf(InkPoint(0.34377, 0.14685), InkPoint(0.34135, 0.14976), InkPoint(0.28322, 0.14976)),
                listOf(InkPoint(0.43339, 0.17882), InkPoint(0.47941, 0.17882)),
                listOf(InkPoint(0.43581, 0.14540), InkPoint(0.47941, 0.14540)),
                listOf(InkPoint(0.43824, 0.15121), InkPoint(0.44308, 0.15412), InkPoint(0.46972, 0.15412), InkPoint(0.47215, 0.15993), InkPoint(0.44308, 0.16138), InkPoint(0.44308, 0.15412)),
                listOf(InkPoint(0.44308, 0.16138), InkPoint(0.44308, 0.17010), InkPoint(0.46972, 0.17010), InkPoint(0.46972, 0.16138)),
                listOf(InkPoint(0.49152, 0.15993), InkPoint(0.48668, 0.18173), InkPoint(0.46730, 0.19481)),
                listOf(InkPoint(0.49152, 0.14540), InkPoint(0.49152, 0.15993), InkPoint(0.52785, 0.15993)),
                listOf(InkPoint(0.50848, 0.16138), InkPoint(0.50848, 0.19336)),
                listOf(InkPoint(0.59567, 0.18464), InkPoint(0.67318, 0.18464), InkPoint(0.67803, 0.18173), InkPoint(0.68529, 0.18464)),
                listOf(InkPoint(0.66834, 0.14685), InkPoint(0.66592, 0.14976), InkPoint(0.60779, 0.14976)),
                listOf(InkPoint(0.45035, 0.28491), InkPoint(0.45035, 0.30817), InkPoint(0.46246, 0.31979), InkPoint(0.46246, 0.33433), InkPoint(0.43581, 0.35031), InkPoint(0.38253, 0.35031), InkPoint(0.36799, 0.34740), InkPoint(0.34862, 0.34886), InkPoint(0.24931, 0.38374), InkPoint(0.19118, 0.41135), InkPoint(0.14758, 0.43751)),
                listOf(InkPoint(0.43339, 0.35031), InkPoint(0.43339, 0.36920), InkPoint(0.42612, 0.37502), InkPoint(0.42612, 0.38228), InkPoint(0.41159, 0.39536), InkPoint(0.40917, 0.42588), InkPoint(0.39706, 0.44042), InkPoint(0.40917, 0.45204), InkPoint(0.34135, 0.45204), InkPoint(0.28806, 0.47675), InkPoint(0.27353, 0.48547), InkPoint(0.26869, 0.49419), InkPoint(0.28080, 0.49855), InkPoint(0.30502, 0.49564), InkPoint(0.42855, 0.49564), InkPoint(0.45761, 0.51308), InkPoint(0.45761, 0.53488), InkPoint(0.44792, 0.54069), InkPoint(0.36557, 0.54069), InkPoint(0.30502, 0.55522), InkPoint(0.26626, 0.57412), InkPoint(0.25415, 0.59446), InkPoint(0.25415, 0.63952), InkPoint(0.26869, 0.69619), InkPoint(0.26626, 0.73543), InkPoint(0.25173, 0.74270), InkPoint(0.21298, 0.75287)),
                listOf(InkPoint(0.46246, 0.33433), InkPoint(0.51817, 0.33433), InkPoint(0.57388, 0.32851), InkPoint(0.61990, 0.32851), InkPoint(0.66349, 0.33142), InkPoint(0.71194, 0.33869), InkPoint(0.75311, 0.35176), InkPoint(0.77249, 0.36048), InkPoint(0.79429, 0.37647), InkPoint(0.79913, 0.38374), InkPoint(0.79913, 0.40554), InkPoint(0.78945, 0.41280), InkPoint(0.76038, 0.42298), InkPoint(0.71678, 0.43024), InkPoint(0.69498, 0.43024)),
                listOf(InkPoint(0.32197, 0.41135), InkPoint(0.27837, 0.43024), InkPoint(0.27595, 0.43896), InkPoint(0.22751, 0.45495)),
                listOf(InkPoint(0.62232, 0.40263), InkPoint(0.60779, 0.41280), InkPoint(0.57630, 0.42588), InkPoint(0.53512, 0.44913), InkPoint(0.48183, 0.46512), InkPoint(0.43339, 0.46512), InkPoint(0.40917, 0.45204)),
                listOf(InkPoint(0.42612, 0.38228), InkPoint(0.48668, 0.38228), InkPoint(0.55208, 0.39246), InkPoint(0.59567, 0.39391), InkPoint(0.62232, 0.40263), InkPoint(0.64170, 0.40118)),
                listOf(InkPoint(0.27595, 0.43896), InkPoint(0.30017, 0.44332), InkPoint(0.39706, 0.44187)),
                listOf(InkPoint(0.43339, 0.46512), InkPoint(0.42855, 0.47384), InkPoint(0.42855, 0.49564)),
                listOf(InkPoint(0.53512, 0.44913), InkPoint(0.54965, 0.45785), InkPoint(0.57388, 0.45785), InkPoint(0.62474, 0.46367), InkPoint(0.66592, 0.47384), InkPoint(0.70225, 0.48837), InkPoint(0.73131, 0.48983)),
                listOf(InkPoint(0.27111, 0.49564), InkPoint(0.26142, 0.50436)),
                listOf(InkPoint(0.44792, 0.54069), InkPoint(0.45519, 0.56976), InkPoint(0.42612, 0.60173), InkPoint(0.42370, 0.62498), InkPoint(0.43824, 0.66422), InkPoint(0.50363, 0.76014), InkPoint(0.46972, 0.77031), InkPoint(0.43339, 0.76886), InkPoint(0.41401, 0.76304)),
                listOf(InkPoint(0.45761, 0.53488), InkPoint(0.52059, 0.53488), InkPoint(0.55934, 0.52907), InkPoint(0.61505, 0.54941), InkPoint(0.62716, 0.55668), InkPoint(0.65623, 0.59737), InkPoint(0.66349, 0.61481), InkPoint(0.66834, 0.61772), InkPoint(0.69014, 0.68602), InkPoint(0.71920, 0.74706), InkPoint(0.73858, 0.76304), InkPoint(0.75796, 0.76886), InkPoint(0.77734, 0.77176), InkPoint(0.83062, 0.77176)),
                listOf(InkPoint(0.33166, 0.82844), InkPoint(0.33893, 0.83426), InkPoint(0.35830, 0.84007), InkPoint(0.45277, 0.84152), InkPoint(0.53512, 0.83571), InkPoint(0.57630, 0.82844), InkPoint(0.63927, 0.82699), InkPoint(0.64896, 0.82844), InkPoint(0.66349, 0.84007), InkPoint(0.66349, 0.84734), InkPoint(0.65381, 0.85460), InkPoint(0.62474, 0.86187), InkPoint(0.50121, 0.86913), InkPoint(0.33166, 0.86913), InkPoint(0.30260, 0.87204), InkPoint(0.28564, 0.88221), InkPoint(0.29048, 0.90111), InkPoint(0.31713, 0.91273), InkPoint(0.34135, 0.91564), InkPoint(0.39464, 0.91128), InkPoint(0.45519, 0.89820), InkPoint(0.50121, 0.89529), InkPoint(0.55934, 0.89675), InkPoint(0.59325, 0.90111), InkPoint(0.63927, 0.90256), InkPoint(0.66592, 0.89820), InkPoint(0.69498, 0.88948), InkPoint(0.80398, 0.87640), InkPoint(0.85727, 0.86187)),
                listOf(InkPoint(0.43581, 0.80374), InkPoint(0.46730, 0.80810), InkPoint(0.52301, 0.80810), InkPoint(0.55934, 0.80374), InkPoint(0.58114, 0.80374))
            )
        )
        else -> get("sigil")
    }
}
