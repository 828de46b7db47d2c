/*
 * Binds 700 named dimen entries, 650 in the bamboo_dp_ family and 50 in the bamboo_sp_ family, to
 * int Ids held as static final constants in a final class whose only constructor is private. The
 * Ids fill one unbroken run from 2131099730 to 2131100429 with no value reused. The dp family ends
 * at 2131100379 and the sp family starts at the next int. Within each family an Id grows with the
 * string order of the name, not the numeric order of its suffix, so bamboo_dp_10 is one above
 * bamboo_dp_1 and bamboo_dp_2 comes only after bamboo_dp_199. As constant variables, these values
 * are copied by javac into every class that reads them, so callers keep old numbers until they are
 * recompiled.
 */
package app.res.dimen;

/**
 * The resource Ids of dimen resources.
 */
public final class DimenIds {

    /**
     * Being private and empty, it stops code outside the class from creating an instance; with the
     * class also final, the fields are reached only statically, as in DimenIds.bamboo_dp_1.
     */
    private DimenIds() {}

    /**
     * bamboo_dp_1 holds the lowest Id in the class. The gap from one single-digit name to the next
     * equals the number of names that sort between them. The 111 names beginning with 1 ("1", "10"
     * to "19" and "100" to "199") take 2131099730 to 2131099840, so bamboo_dp_2 lands on
     * 2131099841.
     */
    public static final int bamboo_dp_1   = 2131099730;
    /**
     * The same count of 111 applies to names beginning with 2, so bamboo_dp_3 is 2131099841 + 111
     * = 2131099952. These constants can serve as switch case labels. A switch listing two fields
     * that shared a value would fail to compile, and the run of distinct Ids keeps that from
     * happening.
     */
    public static final int bamboo_dp_2   = 2131099841;
    public static final int bamboo_dp_3   = 2131099952;
    public static final int bamboo_dp_4   = 2131100063;
    public static final int bamboo_dp_5   = 2131100174;
    /**
     * bamboo_dp_6 is 2131100285, 111 above bamboo_dp_5. Each of the digits 1 to 5 starts 111
     * names, because every three-digit suffix up to 599 is present.
     */
    public static final int bamboo_dp_6   = 2131100285;
    /**
     * The step from bamboo_dp_6 to bamboo_dp_7 is only 62 (2131100285 to 2131100347). The
     * three-digit names beginning with 6 stop at 650, leaving one "6", ten from "60" to "69" and
     * 51 from "600" to "650".
     */
    public static final int bamboo_dp_7   = 2131100347;
    /**
     * No three-digit names start with 7, 8 or 9, so each of those digits starts only eleven names.
     * bamboo_dp_8 is therefore 2131100347 + 11 = 2131100358, and bamboo_dp_9 follows eleven later
     * at 2131100369.
     */
    public static final int bamboo_dp_8   = 2131100358;
    public static final int bamboo_dp_9   = 2131100369;
    /**
     * bamboo_dp_10 is 2131099731, one above bamboo_dp_1, because "10" is the very next name after
     * "1" in string order. The names "100" to "109" then take the following ten Ids before
     * bamboo_dp_11.
     */
    public static final int bamboo_dp_10  = 2131099731;
    /**
     * bamboo_dp_11 is 2131099731 + 11 = 2131099742, since the eleven names "10" and "100" to "109"
     * come before it.
     */
    public static final int bamboo_dp_11  = 2131099742;

    /**
     * bamboo_dp_12 is again eleven higher (2131099753), because the ten names "110" to "119" sit
     * between "11" and "12".
     */
    public static final int bamboo_dp_12  = 2131099753;

    public static final int bamboo_dp_13  = 2131099764;
    public static final int bamboo_dp_14  = 2131099775;
    public static final int bamboo_dp_15  = 2131099786;
    public static final int bamboo_dp_16  = 2131099797;
    public static final int bamboo_dp_17  = 2131099808;
    public static final int bamboo_dp_18  = 2131099819;
    /**
     * bamboo_dp_19 is 2131099830. The ten names "190" to "199" then use 2131099831 to 2131099840,
     * the last Ids before bamboo_dp_2.
     */
    public static final int bamboo_dp_19  = 2131099830;

    /**
     * bamboo_dp_20 is 2131099842, one above bamboo_dp_2. From here, bamboo_dp_2k equals 2131099842
     * + 11k for k from 0 to 9, so bamboo_dp_21 is 2131099853.
     */
    public static final int bamboo_dp_20  = 2131099842;
    public static final int bamboo_dp_21  = 2131099853;
    public static final int bamboo_dp_22  = 2131099864;

    public static final int bamboo_dp_23  = 2131099875;
    public static final int bamboo_dp_24  = 2131099886;

    /**
     * Tracing the eleven-step rule, bamboo_dp_25 is 2131099842 + 5 × 11 = 2131099897, which
     * matches its value.
     */
    public static final int bamboo_dp_25  = 2131099897;
    public static final int bamboo_dp_26  = 2131099908;
    public static final int bamboo_dp_27  = 2131099919;
    public static final int bamboo_dp_28  = 2131099930;
    public static final int bamboo_dp_29  = 2131099941;

    /**
     * bamboo_dp_30 is 2131099953, directly after bamboo_dp_3 at 2131099952. The eleven-step
     * pattern of the twenties repeats through bamboo_dp_39.
     */
    public static final int bamboo_dp_30  = 2131099953;
    public static final int bamboo_dp_31  = 2131099964;
    public static final int bamboo_dp_32  = 2131099975;

    /**
     * bamboo_dp_33 is 2131099953 + 3 × 11 = 2131099986. The ten names "330" to "339" fill the Ids
     * up to bamboo_dp_34.
     */
    public static final int bamboo_dp_33  = 2131099986;
    public static final int bamboo_dp_34  = 2131099997;

    public static final int bamboo_dp_35  = 2131100008;
    public static final int bamboo_dp_36  = 2131100019;

    public static final int bamboo_dp_37  = 2131100030;
    public static final int bamboo_dp_38  = 2131100041;
    public static final int bamboo_dp_39  = 2131100052;

    /**
     * bamboo_dp_40 is 2131100064, because 2131100063 belongs to bamboo_dp_4, which sorts
     * immediately before "40".
     */
    public static final int bamboo_dp_40  = 2131100064;
    public static final int bamboo_dp_41  = 2131100075;
    public static final int bamboo_dp_42  = 2131100086;
    public static final int bamboo_dp_43  = 2131100097;
    public static final int bamboo_dp_44  = 2131100108;

    /**
     * bamboo_dp_45 is 2131100064 + 55 = 2131100119. It sits between bamboo_dp_449 (2131100118) and
     * bamboo_dp_450 (2131100120).
     */
    public static final int bamboo_dp_45  = 2131100119;

    public static final int bamboo_dp_46  = 2131100130;
    public static final int bamboo_dp_47  = 2131100141;
    public static final int bamboo_dp_48  = 2131100152;
    public static final int bamboo_dp_49  = 2131100163;

    /**
     * bamboo_dp_50 is 2131100175, one above bamboo_dp_5. The steps of eleven continue through
     * bamboo_dp_59.
     */
    public static final int bamboo_dp_50  = 2131100175;
    public static final int bamboo_dp_51  = 2131100186;
    public static final int bamboo_dp_52  = 2131100197;
    public static final int bamboo_dp_53  = 2131100208;
    public static final int bamboo_dp_54  = 2131100219;
    public static final int bamboo_dp_55  = 2131100230;
    public static final int bamboo_dp_56  = 2131100241;
    public static final int bamboo_dp_57  = 2131100252;
    public static final int bamboo_dp_58  = 2131100263;
    public static final int bamboo_dp_59  = 2131100274;

    /**
     * bamboo_dp_60 is 2131100286, and bamboo_dp_65 is 2131100286 + 55 = 2131100341. Up to there,
     * each two-digit name is still followed by ten three-digit ones.
     */
    public static final int bamboo_dp_60  = 2131100286;
    public static final int bamboo_dp_61  = 2131100297;
    public static final int bamboo_dp_62  = 2131100308;
    public static final int bamboo_dp_63  = 2131100319;
    public static final int bamboo_dp_64  = 2131100330;
    /**
     * bamboo_dp_65 is followed in Id order by bamboo_dp_650 (2131100342), not by bamboo_dp_66.
     */
    public static final int bamboo_dp_65  = 2131100341;

    /**
     * bamboo_dp_66 is 2131100343, only two above bamboo_dp_65. No suffix runs from 651 upward, so
     * "650" is the single name between them.
     */
    public static final int bamboo_dp_66  = 2131100343;

    /**
     * bamboo_dp_67 to bamboo_dp_69 take consecutive Ids, since no names in the 660s or above exist
     * to sort between them.
     */
    public static final int bamboo_dp_67  = 2131100344;
    public static final int bamboo_dp_68  = 2131100345;
    public static final int bamboo_dp_69  = 2131100346;

    /**
     * bamboo_dp_70 is 2131100348, one above bamboo_dp_7. With no seven-hundred names, bamboo_dp_70
     * to bamboo_dp_79 form a plain consecutive run.
     */
    public static final int bamboo_dp_70  = 2131100348;
    public static final int bamboo_dp_71  = 2131100349;
    public static final int bamboo_dp_72  = 2131100350;
    public static final int bamboo_dp_73  = 2131100351;
    public static final int bamboo_dp_74  = 2131100352;
    public static final int bamboo_dp_75  = 2131100353;
    public static final int bamboo_dp_76  = 2131100354;
    public static final int bamboo_dp_77  = 2131100355;
    public static final int bamboo_dp_78  = 2131100356;
    public static final int bamboo_dp_79  = 2131100357;

    /**
     * bamboo_dp_80 is 2131100359, one above bamboo_dp_8 at 2131100358. The eighties then count up
     * by one each.
     */
    public static final int bamboo_dp_80  = 2131100359;
    public static final int bamboo_dp_81  = 2131100360;
    public static final int bamboo_dp_82  = 2131100361;
    public static final int bamboo_dp_83  = 2131100362;
    public static final int bamboo_dp_84  = 2131100363;
    public static final int bamboo_dp_85  = 2131100364;
    public static final int bamboo_dp_86  = 2131100365;
    public static final int bamboo_dp_87  = 2131100366;
    public static final int bamboo_dp_88  = 2131100367;
    public static final int bamboo_dp_89  = 2131100368;

    /**
     * bamboo_dp_90 to bamboo_dp_99 are consecutive. bamboo_dp_99, at 2131100379, holds the highest
     * Id of the dp family even though 650 is its largest suffix.
     */
    public static final int bamboo_dp_90  = 2131100370;
    public static final int bamboo_dp_91  = 2131100371;
    public static final int bamboo_dp_92  = 2131100372;
    public static final int bamboo_dp_93  = 2131100373;
    public static final int bamboo_dp_94  = 2131100374;
    public static final int bamboo_dp_95  = 2131100375;
    public static final int bamboo_dp_96  = 2131100376;
    public static final int bamboo_dp_97  = 2131100377;
    public static final int bamboo_dp_98  = 2131100378;
    public static final int bamboo_dp_99  = 2131100379;

    /**
     * bamboo_dp_100 is 2131099732, two above bamboo_dp_1, because only "10" sorts between "1" and
     * "100". The names "101" to "109" follow one by one up to 2131099741.
     */
    public static final int bamboo_dp_100 = 2131099732;

    public static final int bamboo_dp_101 = 2131099733;
    public static final int bamboo_dp_102 = 2131099734;
    public static final int bamboo_dp_103 = 2131099735;
    public static final int bamboo_dp_104 = 2131099736;
    public static final int bamboo_dp_105 = 2131099737;
    public static final int bamboo_dp_106 = 2131099738;
    public static final int bamboo_dp_107 = 2131099739;
    public static final int bamboo_dp_108 = 2131099740;
    public static final int bamboo_dp_109 = 2131099741;

    /**
     * bamboo_dp_110 is 2131099743, skipping 2131099742, which bamboo_dp_11 owns. Each block of ten
     * three-digit names is a consecutive run, with one Id left before it for the matching
     * two-digit name.
     */
    public static final int bamboo_dp_110 = 2131099743;
    public static final int bamboo_dp_111 = 2131099744;
    public static final int bamboo_dp_112 = 2131099745;
    public static final int bamboo_dp_113 = 2131099746;
    public static final int bamboo_dp_114 = 2131099747;
    public static final int bamboo_dp_115 = 2131099748;
    public static final int bamboo_dp_116 = 2131099749;
    public static final int bamboo_dp_117 = 2131099750;
    public static final int bamboo_dp_118 = 2131099751;
    public static final int bamboo_dp_119 = 2131099752;

    /**
     * bamboo_dp_120 is 2131099754, one above bamboo_dp_12 at 2131099753.
     */
    public static final int bamboo_dp_120 = 2131099754;
    public static final int bamboo_dp_121 = 2131099755;
    public static final int bamboo_dp_122 = 2131099756;
    public static final int bamboo_dp_123 = 2131099757;
    public static final int bamboo_dp_124 = 2131099758;
    public static final int bamboo_dp_125 = 2131099759;
    public static final int bamboo_dp_126 = 2131099760;
    public static final int bamboo_dp_127 = 2131099761;
    public static final int bamboo_dp_128 = 2131099762;
    public static final int bamboo_dp_129 = 2131099763;

    public static final int bamboo_dp_130 = 2131099765;
    public static final int bamboo_dp_131 = 2131099766;
    public static final int bamboo_dp_132 = 2131099767;
    public static final int bamboo_dp_133 = 2131099768;
    public static final int bamboo_dp_134 = 2131099769;
    public static final int bamboo_dp_135 = 2131099770;
    public static final int bamboo_dp_136 = 2131099771;
    public static final int bamboo_dp_137 = 2131099772;
    public static final int bamboo_dp_138 = 2131099773;
    public static final int bamboo_dp_139 = 2131099774;

    public static final int bamboo_dp_140 = 2131099776;
    public static final int bamboo_dp_141 = 2131099777;
    public static final int bamboo_dp_142 = 2131099778;
    public static final int bamboo_dp_143 = 2131099779;
    public static final int bamboo_dp_144 = 2131099780;
    public static final int bamboo_dp_145 = 2131099781;
    public static final int bamboo_dp_146 = 2131099782;
    public static final int bamboo_dp_147 = 2131099783;
    public static final int bamboo_dp_148 = 2131099784;
    public static final int bamboo_dp_149 = 2131099785;

    /**
     * bamboo_dp_150 is 2131099787, straight after bamboo_dp_15 at 2131099786.
     */
    public static final int bamboo_dp_150 = 2131099787;
    public static final int bamboo_dp_151 = 2131099788;
    public static final int bamboo_dp_152 = 2131099789;
    public static final int bamboo_dp_153 = 2131099790;
    public static final int bamboo_dp_154 = 2131099791;
    public static final int bamboo_dp_155 = 2131099792;
    public static final int bamboo_dp_156 = 2131099793;
    public static final int bamboo_dp_157 = 2131099794;
    public static final int bamboo_dp_158 = 2131099795;
    public static final int bamboo_dp_159 = 2131099796;

    public static final int bamboo_dp_160 = 2131099798;
    public static final int bamboo_dp_161 = 2131099799;
    public static final int bamboo_dp_162 = 2131099800;
    public static final int bamboo_dp_163 = 2131099801;
    public static final int bamboo_dp_164 = 2131099802;
    public static final int bamboo_dp_165 = 2131099803;
    public static final int bamboo_dp_166 = 2131099804;
    public static final int bamboo_dp_167 = 2131099805;
    public static final int bamboo_dp_168 = 2131099806;
    public static final int bamboo_dp_169 = 2131099807;

    public static final int bamboo_dp_170 = 2131099809;
    public static final int bamboo_dp_171 = 2131099810;
    public static final int bamboo_dp_172 = 2131099811;
    public static final int bamboo_dp_173 = 2131099812;
    public static final int bamboo_dp_174 = 2131099813;
    public static final int bamboo_dp_175 = 2131099814;
    public static final int bamboo_dp_176 = 2131099815;
    public static final int bamboo_dp_177 = 2131099816;
    public static final int bamboo_dp_178 = 2131099817;
    public static final int bamboo_dp_179 = 2131099818;

    public static final int bamboo_dp_180 = 2131099820;
    public static final int bamboo_dp_181 = 2131099821;
    public static final int bamboo_dp_182 = 2131099822;
    public static final int bamboo_dp_183 = 2131099823;
    public static final int bamboo_dp_184 = 2131099824;
    public static final int bamboo_dp_185 = 2131099825;
    public static final int bamboo_dp_186 = 2131099826;
    public static final int bamboo_dp_187 = 2131099827;
    public static final int bamboo_dp_188 = 2131099828;
    public static final int bamboo_dp_189 = 2131099829;

    /**
     * bamboo_dp_190 to bamboo_dp_199 cover 2131099831 to 2131099840. They are the final names
     * beginning with 1 in string order.
     */
    public static final int bamboo_dp_190 = 2131099831;
    public static final int bamboo_dp_191 = 2131099832;
    public static final int bamboo_dp_192 = 2131099833;
    public static final int bamboo_dp_193 = 2131099834;
    public static final int bamboo_dp_194 = 2131099835;
    public static final int bamboo_dp_195 = 2131099836;
    public static final int bamboo_dp_196 = 2131099837;
    public static final int bamboo_dp_197 = 2131099838;
    public static final int bamboo_dp_198 = 2131099839;
    public static final int bamboo_dp_199 = 2131099840;

    /**
     * bamboo_dp_200 is 2131099843, three above bamboo_dp_199 (2131099840). The names "2"
     * (2131099841) and "20" (2131099842) sort between "199" and "200".
     */
    public static final int bamboo_dp_200 = 2131099843;
    public static final int bamboo_dp_201 = 2131099844;
    public static final int bamboo_dp_202 = 2131099845;
    public static final int bamboo_dp_203 = 2131099846;
    public static final int bamboo_dp_204 = 2131099847;
    public static final int bamboo_dp_205 = 2131099848;
    public static final int bamboo_dp_206 = 2131099849;
    public static final int bamboo_dp_207 = 2131099850;
    public static final int bamboo_dp_208 = 2131099851;
    public static final int bamboo_dp_209 = 2131099852;

    public static final int bamboo_dp_210 = 2131099854;
    public static final int bamboo_dp_211 = 2131099855;
    public static final int bamboo_dp_212 = 2131099856;
    public static final int bamboo_dp_213 = 2131099857;
    public static final int bamboo_dp_214 = 2131099858;
    public static final int bamboo_dp_215 = 2131099859;
    public static final int bamboo_dp_216 = 2131099860;
    public static final int bamboo_dp_217 = 2131099861;
    public static final int bamboo_dp_218 = 2131099862;
    public static final int bamboo_dp_219 = 2131099863;

    /**
     * bamboo_dp_220 is 2131099865, one above bamboo_dp_22 at 2131099864.
     */
    public static final int bamboo_dp_220 = 2131099865;
    public static final int bamboo_dp_221 = 2131099866;
    public static final int bamboo_dp_222 = 2131099867;
    public static final int bamboo_dp_223 = 2131099868;
    public static final int bamboo_dp_224 = 2131099869;
    public static final int bamboo_dp_225 = 2131099870;

    public static final int bamboo_dp_226 = 2131099871;

    public static final int bamboo_dp_227 = 2131099872;
    public static final int bamboo_dp_228 = 2131099873;
    public static final int bamboo_dp_229 = 2131099874;

    public static final int bamboo_dp_230 = 2131099876;
    public static final int bamboo_dp_231 = 2131099877;
    public static final int bamboo_dp_232 = 2131099878;
    public static final int bamboo_dp_233 = 2131099879;
    public static final int bamboo_dp_234 = 2131099880;
    public static final int bamboo_dp_235 = 2131099881;
    public static final int bamboo_dp_236 = 2131099882;
    public static final int bamboo_dp_237 = 2131099883;
    public static final int bamboo_dp_238 = 2131099884;
    public static final int bamboo_dp_239 = 2131099885;

    public static final int bamboo_dp_240 = 2131099887;
    public static final int bamboo_dp_241 = 2131099888;
    public static final int bamboo_dp_242 = 2131099889;
    public static final int bamboo_dp_243 = 2131099890;
    public static final int bamboo_dp_244 = 2131099891;
    public static final int bamboo_dp_245 = 2131099892;
    public static final int bamboo_dp_246 = 2131099893;
    public static final int bamboo_dp_247 = 2131099894;
    public static final int bamboo_dp_248 = 2131099895;
    public static final int bamboo_dp_249 = 2131099896;

    /**
     * bamboo_dp_250 is 2131099898, following bamboo_dp_25 at 2131099897.
     */
    public static final int bamboo_dp_250 = 2131099898;
    public static final int bamboo_dp_251 = 2131099899;
    public static final int bamboo_dp_252 = 2131099900;
    public static final int bamboo_dp_253 = 2131099901;
    public static final int bamboo_dp_254 = 2131099902;
    public static final int bamboo_dp_255 = 2131099903;
    public static final int bamboo_dp_256 = 2131099904;
    public static final int bamboo_dp_257 = 2131099905;
    public static final int bamboo_dp_258 = 2131099906;
    public static final int bamboo_dp_259 = 2131099907;

    public static final int bamboo_dp_260 = 2131099909;
    public static final int bamboo_dp_261 = 2131099910;
    public static final int bamboo_dp_262 = 2131099911;
    public static final int bamboo_dp_263 = 2131099912;
    public static final int bamboo_dp_264 = 2131099913;
    public static final int bamboo_dp_265 = 2131099914;
    public static final int bamboo_dp_266 = 2131099915;
    public static final int bamboo_dp_267 = 2131099916;
    public static final int bamboo_dp_268 = 2131099917;
    public static final int bamboo_dp_269 = 2131099918;

    public static final int bamboo_dp_270 = 2131099920;
    public static final int bamboo_dp_271 = 2131099921;
    public static final int bamboo_dp_272 = 2131099922;
    public static final int bamboo_dp_273 = 2131099923;
    public static final int bamboo_dp_274 = 2131099924;
    public static final int bamboo_dp_275 = 2131099925;
    public static final int bamboo_dp_276 = 2131099926;
    public static final int bamboo_dp_277 = 2131099927;

    public static final int bamboo_dp_278 = 2131099928;

    public static final int bamboo_dp_279 = 2131099929;

    /**
     * bamboo_dp_280 is 2131099931, directly after bamboo_dp_28 at 2131099930.
     */
    public static final int bamboo_dp_280 = 2131099931;
    public static final int bamboo_dp_281 = 2131099932;
    public static final int bamboo_dp_282 = 2131099933;
    public static final int bamboo_dp_283 = 2131099934;
    public static final int bamboo_dp_284 = 2131099935;
    public static final int bamboo_dp_285 = 2131099936;
    public static final int bamboo_dp_286 = 2131099937;
    public static final int bamboo_dp_287 = 2131099938;
    public static final int bamboo_dp_288 = 2131099939;
    public static final int bamboo_dp_289 = 2131099940;

    public static final int bamboo_dp_290 = 2131099942;
    public static final int bamboo_dp_291 = 2131099943;
    public static final int bamboo_dp_292 = 2131099944;
    public static final int bamboo_dp_293 = 2131099945;
    public static final int bamboo_dp_294 = 2131099946;
    public static final int bamboo_dp_295 = 2131099947;
    public static final int bamboo_dp_296 = 2131099948;
    public static final int bamboo_dp_297 = 2131099949;
    public static final int bamboo_dp_298 = 2131099950;
    public static final int bamboo_dp_299 = 2131099951;

    /**
     * bamboo_dp_300 is 2131099954, three above bamboo_dp_299 (2131099951). bamboo_dp_3 and
     * bamboo_dp_30 take the two Ids between them.
     */
    public static final int bamboo_dp_300 = 2131099954;
    public static final int bamboo_dp_301 = 2131099955;
    public static final int bamboo_dp_302 = 2131099956;
    public static final int bamboo_dp_303 = 2131099957;
    public static final int bamboo_dp_304 = 2131099958;
    public static final int bamboo_dp_305 = 2131099959;
    public static final int bamboo_dp_306 = 2131099960;
    public static final int bamboo_dp_307 = 2131099961;
    public static final int bamboo_dp_308 = 2131099962;
    public static final int bamboo_dp_309 = 2131099963;

    public static final int bamboo_dp_310 = 2131099965;
    public static final int bamboo_dp_311 = 2131099966;
    public static final int bamboo_dp_312 = 2131099967;
    public static final int bamboo_dp_313 = 2131099968;
    public static final int bamboo_dp_314 = 2131099969;
    public static final int bamboo_dp_315 = 2131099970;
    public static final int bamboo_dp_316 = 2131099971;
    public static final int bamboo_dp_317 = 2131099972;
    public static final int bamboo_dp_318 = 2131099973;
    public static final int bamboo_dp_319 = 2131099974;

    public static final int bamboo_dp_320 = 2131099976;
    public static final int bamboo_dp_321 = 2131099977;
    public static final int bamboo_dp_322 = 2131099978;
    public static final int bamboo_dp_323 = 2131099979;
    public static final int bamboo_dp_324 = 2131099980;
    public static final int bamboo_dp_325 = 2131099981;
    public static final int bamboo_dp_326 = 2131099982;
    public static final int bamboo_dp_327 = 2131099983;
    public static final int bamboo_dp_328 = 2131099984;
    public static final int bamboo_dp_329 = 2131099985;

    public static final int bamboo_dp_330 = 2131099987;
    public static final int bamboo_dp_331 = 2131099988;
    public static final int bamboo_dp_332 = 2131099989;
    public static final int bamboo_dp_333 = 2131099990;
    public static final int bamboo_dp_334 = 2131099991;
    public static final int bamboo_dp_335 = 2131099992;
    public static final int bamboo_dp_336 = 2131099993;
    public static final int bamboo_dp_337 = 2131099994;
    public static final int bamboo_dp_338 = 2131099995;
    public static final int bamboo_dp_339 = 2131099996;

    public static final int bamboo_dp_340 = 2131099998;
    public static final int bamboo_dp_341 = 2131099999;
    /**
     * bamboo_dp_342 is 2131100000 and bamboo_dp_341 is 2131099999. The Ids simply count up, so the
     * trailing digits of an Id bear no relation to the suffix of its name.
     */
    public static final int bamboo_dp_342 = 2131100000;
    public static final int bamboo_dp_343 = 2131100001;
    public static final int bamboo_dp_344 = 2131100002;
    public static final int bamboo_dp_345 = 2131100003;
    public static final int bamboo_dp_346 = 2131100004;
    public static final int bamboo_dp_347 = 2131100005;
    public static final int bamboo_dp_348 = 2131100006;
    public static final int bamboo_dp_349 = 2131100007;

    /**
     * bamboo_dp_350 is 2131100009, one above bamboo_dp_35 at 2131100008.
     */
    public static final int bamboo_dp_350 = 2131100009;
    public static final int bamboo_dp_351 = 2131100010;
    public static final int bamboo_dp_352 = 2131100011;
    public static final int bamboo_dp_353 = 2131100012;
    public static final int bamboo_dp_354 = 2131100013;
    public static final int bamboo_dp_355 = 2131100014;
    public static final int bamboo_dp_356 = 2131100015;
    public static final int bamboo_dp_357 = 2131100016;
    public static final int bamboo_dp_358 = 2131100017;
    public static final int bamboo_dp_359 = 2131100018;

    public static final int bamboo_dp_360 = 2131100020;
    public static final int bamboo_dp_361 = 2131100021;
    public static final int bamboo_dp_362 = 2131100022;

    public static final int bamboo_dp_363 = 2131100023;

    public static final int bamboo_dp_364 = 2131100024;
    public static final int bamboo_dp_365 = 2131100025;
    public static final int bamboo_dp_366 = 2131100026;
    public static final int bamboo_dp_367 = 2131100027;
    public static final int bamboo_dp_368 = 2131100028;

    public static final int bamboo_dp_369 = 2131100029;

    public static final int bamboo_dp_370 = 2131100031;
    public static final int bamboo_dp_371 = 2131100032;
    public static final int bamboo_dp_372 = 2131100033;
    public static final int bamboo_dp_373 = 2131100034;
    public static final int bamboo_dp_374 = 2131100035;
    public static final int bamboo_dp_375 = 2131100036;
    public static final int bamboo_dp_376 = 2131100037;
    public static final int bamboo_dp_377 = 2131100038;
    public static final int bamboo_dp_378 = 2131100039;
    public static final int bamboo_dp_379 = 2131100040;

    public static final int bamboo_dp_380 = 2131100042;
    public static final int bamboo_dp_381 = 2131100043;
    public static final int bamboo_dp_382 = 2131100044;
    public static final int bamboo_dp_383 = 2131100045;
    public static final int bamboo_dp_384 = 2131100046;
    public static final int bamboo_dp_385 = 2131100047;
    public static final int bamboo_dp_386 = 2131100048;
    public static final int bamboo_dp_387 = 2131100049;
    public static final int bamboo_dp_388 = 2131100050;
    public static final int bamboo_dp_389 = 2131100051;

    public static final int bamboo_dp_390 = 2131100053;
    public static final int bamboo_dp_391 = 2131100054;
    public static final int bamboo_dp_392 = 2131100055;
    public static final int bamboo_dp_393 = 2131100056;
    public static final int bamboo_dp_394 = 2131100057;
    public static final int bamboo_dp_395 = 2131100058;
    public static final int bamboo_dp_396 = 2131100059;
    public static final int bamboo_dp_397 = 2131100060;
    public static final int bamboo_dp_398 = 2131100061;
    public static final int bamboo_dp_399 = 2131100062;

    /**
     * bamboo_dp_400 is 2131100065. bamboo_dp_399 ends at 2131100062, and bamboo_dp_4 and
     * bamboo_dp_40 hold 2131100063 and 2131100064.
     */
    public static final int bamboo_dp_400 = 2131100065;
    public static final int bamboo_dp_401 = 2131100066;
    public static final int bamboo_dp_402 = 2131100067;
    public static final int bamboo_dp_403 = 2131100068;
    public static final int bamboo_dp_404 = 2131100069;
    public static final int bamboo_dp_405 = 2131100070;
    public static final int bamboo_dp_406 = 2131100071;
    public static final int bamboo_dp_407 = 2131100072;
    public static final int bamboo_dp_408 = 2131100073;
    public static final int bamboo_dp_409 = 2131100074;

    public static final int bamboo_dp_410 = 2131100076;
    public static final int bamboo_dp_411 = 2131100077;
    public static final int bamboo_dp_412 = 2131100078;
    public static final int bamboo_dp_413 = 2131100079;
    public static final int bamboo_dp_414 = 2131100080;
    public static final int bamboo_dp_415 = 2131100081;
    public static final int bamboo_dp_416 = 2131100082;
    public static final int bamboo_dp_417 = 2131100083;
    public static final int bamboo_dp_418 = 2131100084;
    public static final int bamboo_dp_419 = 2131100085;

    public static final int bamboo_dp_420 = 2131100087;
    public static final int bamboo_dp_421 = 2131100088;
    public static final int bamboo_dp_422 = 2131100089;
    public static final int bamboo_dp_423 = 2131100090;
    public static final int bamboo_dp_424 = 2131100091;
    public static final int bamboo_dp_425 = 2131100092;
    public static final int bamboo_dp_426 = 2131100093;
    public static final int bamboo_dp_427 = 2131100094;
    public static final int bamboo_dp_428 = 2131100095;
    public static final int bamboo_dp_429 = 2131100096;

    public static final int bamboo_dp_430 = 2131100098;
    public static final int bamboo_dp_431 = 2131100099;
    public static final int bamboo_dp_432 = 2131100100;
    public static final int bamboo_dp_433 = 2131100101;
    public static final int bamboo_dp_434 = 2131100102;
    public static final int bamboo_dp_435 = 2131100103;
    public static final int bamboo_dp_436 = 2131100104;
    public static final int bamboo_dp_437 = 2131100105;
    public static final int bamboo_dp_438 = 2131100106;
    public static final int bamboo_dp_439 = 2131100107;

    public static final int bamboo_dp_440 = 2131100109;
    public static final int bamboo_dp_441 = 2131100110;
    public static final int bamboo_dp_442 = 2131100111;
    public static final int bamboo_dp_443 = 2131100112;
    public static final int bamboo_dp_444 = 2131100113;
    public static final int bamboo_dp_445 = 2131100114;
    public static final int bamboo_dp_446 = 2131100115;
    public static final int bamboo_dp_447 = 2131100116;
    public static final int bamboo_dp_448 = 2131100117;
    public static final int bamboo_dp_449 = 2131100118;

    /**
     * bamboo_dp_450 is 2131100120, one above bamboo_dp_45.
     */
    public static final int bamboo_dp_450 = 2131100120;
    public static final int bamboo_dp_451 = 2131100121;
    public static final int bamboo_dp_452 = 2131100122;
    public static final int bamboo_dp_453 = 2131100123;
    public static final int bamboo_dp_454 = 2131100124;
    public static final int bamboo_dp_455 = 2131100125;
    public static final int bamboo_dp_456 = 2131100126;
    public static final int bamboo_dp_457 = 2131100127;
    public static final int bamboo_dp_458 = 2131100128;
    public static final int bamboo_dp_459 = 2131100129;

    public static final int bamboo_dp_460 = 2131100131;
    public static final int bamboo_dp_461 = 2131100132;
    public static final int bamboo_dp_462 = 2131100133;
    public static final int bamboo_dp_463 = 2131100134;
    public static final int bamboo_dp_464 = 2131100135;
    public static final int bamboo_dp_465 = 2131100136;

    public static final int bamboo_dp_466 = 2131100137;

    public static final int bamboo_dp_467 = 2131100138;
    public static final int bamboo_dp_468 = 2131100139;
    public static final int bamboo_dp_469 = 2131100140;

    public static final int bamboo_dp_470 = 2131100142;
    public static final int bamboo_dp_471 = 2131100143;
    public static final int bamboo_dp_472 = 2131100144;
    public static final int bamboo_dp_473 = 2131100145;
    public static final int bamboo_dp_474 = 2131100146;
    public static final int bamboo_dp_475 = 2131100147;
    public static final int bamboo_dp_476 = 2131100148;
    public static final int bamboo_dp_477 = 2131100149;
    public static final int bamboo_dp_478 = 2131100150;
    public static final int bamboo_dp_479 = 2131100151;

    public static final int bamboo_dp_480 = 2131100153;
    public static final int bamboo_dp_481 = 2131100154;
    public static final int bamboo_dp_482 = 2131100155;
    public static final int bamboo_dp_483 = 2131100156;
    public static final int bamboo_dp_484 = 2131100157;
    public static final int bamboo_dp_485 = 2131100158;
    public static final int bamboo_dp_486 = 2131100159;
    public static final int bamboo_dp_487 = 2131100160;
    public static final int bamboo_dp_488 = 2131100161;
    public static final int bamboo_dp_489 = 2131100162;

    public static final int bamboo_dp_490 = 2131100164;
    public static final int bamboo_dp_491 = 2131100165;
    public static final int bamboo_dp_492 = 2131100166;
    public static final int bamboo_dp_493 = 2131100167;
    public static final int bamboo_dp_494 = 2131100168;
    public static final int bamboo_dp_495 = 2131100169;
    public static final int bamboo_dp_496 = 2131100170;
    public static final int bamboo_dp_497 = 2131100171;
    public static final int bamboo_dp_498 = 2131100172;
    public static final int bamboo_dp_499 = 2131100173;

    /**
     * bamboo_dp_500 is 2131100176, after bamboo_dp_499 (2131100173), bamboo_dp_5 (2131100174) and
     * bamboo_dp_50 (2131100175).
     */
    public static final int bamboo_dp_500 = 2131100176;
    public static final int bamboo_dp_501 = 2131100177;
    public static final int bamboo_dp_502 = 2131100178;
    public static final int bamboo_dp_503 = 2131100179;
    public static final int bamboo_dp_504 = 2131100180;
    public static final int bamboo_dp_505 = 2131100181;
    public static final int bamboo_dp_506 = 2131100182;
    public static final int bamboo_dp_507 = 2131100183;
    public static final int bamboo_dp_508 = 2131100184;
    public static final int bamboo_dp_509 = 2131100185;

    public static final int bamboo_dp_510 = 2131100187;
    public static final int bamboo_dp_511 = 2131100188;
    public static final int bamboo_dp_512 = 2131100189;
    public static final int bamboo_dp_513 = 2131100190;
    public static final int bamboo_dp_514 = 2131100191;
    public static final int bamboo_dp_515 = 2131100192;
    public static final int bamboo_dp_516 = 2131100193;
    public static final int bamboo_dp_517 = 2131100194;
    public static final int bamboo_dp_518 = 2131100195;
    public static final int bamboo_dp_519 = 2131100196;

    public static final int bamboo_dp_520 = 2131100198;
    public static final int bamboo_dp_521 = 2131100199;
    public static final int bamboo_dp_522 = 2131100200;
    public static final int bamboo_dp_523 = 2131100201;
    public static final int bamboo_dp_524 = 2131100202;
    public static final int bamboo_dp_525 = 2131100203;
    public static final int bamboo_dp_526 = 2131100204;
    public static final int bamboo_dp_527 = 2131100205;
    public static final int bamboo_dp_528 = 2131100206;
    public static final int bamboo_dp_529 = 2131100207;

    public static final int bamboo_dp_530 = 2131100209;
    public static final int bamboo_dp_531 = 2131100210;
    public static final int bamboo_dp_532 = 2131100211;
    public static final int bamboo_dp_533 = 2131100212;
    public static final int bamboo_dp_534 = 2131100213;
    public static final int bamboo_dp_535 = 2131100214;
    public static final int bamboo_dp_536 = 2131100215;
    public static final int bamboo_dp_537 = 2131100216;
    public static final int bamboo_dp_538 = 2131100217;
    public static final int bamboo_dp_539 = 2131100218;

    public static final int bamboo_dp_540 = 2131100220;
    public static final int bamboo_dp_541 = 2131100221;
    public static final int bamboo_dp_542 = 2131100222;
    public static final int bamboo_dp_543 = 2131100223;
    public static final int bamboo_dp_544 = 2131100224;
    public static final int bamboo_dp_545 = 2131100225;
    public static final int bamboo_dp_546 = 2131100226;
    public static final int bamboo_dp_547 = 2131100227;
    public static final int bamboo_dp_548 = 2131100228;
    public static final int bamboo_dp_549 = 2131100229;

    /**
     * bamboo_dp_550 is 2131100231, straight after bamboo_dp_55 at 2131100230.
     */
    public static final int bamboo_dp_550 = 2131100231;
    public static final int bamboo_dp_551 = 2131100232;
    public static final int bamboo_dp_552 = 2131100233;
    public static final int bamboo_dp_553 = 2131100234;
    public static final int bamboo_dp_554 = 2131100235;
    public static final int bamboo_dp_555 = 2131100236;
    public static final int bamboo_dp_556 = 2131100237;
    public static final int bamboo_dp_557 = 2131100238;
    public static final int bamboo_dp_558 = 2131100239;
    public static final int bamboo_dp_559 = 2131100240;

    public static final int bamboo_dp_560 = 2131100242;
    public static final int bamboo_dp_561 = 2131100243;
    public static final int bamboo_dp_562 = 2131100244;
    public static final int bamboo_dp_563 = 2131100245;
    public static final int bamboo_dp_564 = 2131100246;
    public static final int bamboo_dp_565 = 2131100247;
    public static final int bamboo_dp_566 = 2131100248;
    public static final int bamboo_dp_567 = 2131100249;
    public static final int bamboo_dp_568 = 2131100250;
    public static final int bamboo_dp_569 = 2131100251;

    public static final int bamboo_dp_570 = 2131100253;
    public static final int bamboo_dp_571 = 2131100254;
    public static final int bamboo_dp_572 = 2131100255;
    public static final int bamboo_dp_573 = 2131100256;
    public static final int bamboo_dp_574 = 2131100257;
    public static final int bamboo_dp_575 = 2131100258;
    public static final int bamboo_dp_576 = 2131100259;
    public static final int bamboo_dp_577 = 2131100260;
    public static final int bamboo_dp_578 = 2131100261;
    public static final int bamboo_dp_579 = 2131100262;

    public static final int bamboo_dp_580 = 2131100264;
    public static final int bamboo_dp_581 = 2131100265;
    public static final int bamboo_dp_582 = 2131100266;
    public static final int bamboo_dp_583 = 2131100267;
    public static final int bamboo_dp_584 = 2131100268;
    public static final int bamboo_dp_585 = 2131100269;
    public static final int bamboo_dp_586 = 2131100270;
    public static final int bamboo_dp_587 = 2131100271;
    public static final int bamboo_dp_588 = 2131100272;
    public static final int bamboo_dp_589 = 2131100273;

    public static final int bamboo_dp_590 = 2131100275;
    public static final int bamboo_dp_591 = 2131100276;
    public static final int bamboo_dp_592 = 2131100277;
    public static final int bamboo_dp_593 = 2131100278;
    public static final int bamboo_dp_594 = 2131100279;
    public static final int bamboo_dp_595 = 2131100280;
    public static final int bamboo_dp_596 = 2131100281;
    public static final int bamboo_dp_597 = 2131100282;
    public static final int bamboo_dp_598 = 2131100283;
    public static final int bamboo_dp_599 = 2131100284;

    /**
     * bamboo_dp_600 is 2131100287. bamboo_dp_599 is 2131100284, and bamboo_dp_6 and bamboo_dp_60
     * take 2131100285 and 2131100286.
     */
    public static final int bamboo_dp_600 = 2131100287;
    public static final int bamboo_dp_601 = 2131100288;
    public static final int bamboo_dp_602 = 2131100289;
    public static final int bamboo_dp_603 = 2131100290;
    public static final int bamboo_dp_604 = 2131100291;
    public static final int bamboo_dp_605 = 2131100292;
    public static final int bamboo_dp_606 = 2131100293;
    public static final int bamboo_dp_607 = 2131100294;
    public static final int bamboo_dp_608 = 2131100295;
    public static final int bamboo_dp_609 = 2131100296;

    public static final int bamboo_dp_610 = 2131100298;
    public static final int bamboo_dp_611 = 2131100299;
    public static final int bamboo_dp_612 = 2131100300;
    public static final int bamboo_dp_613 = 2131100301;
    public static final int bamboo_dp_614 = 2131100302;
    public static final int bamboo_dp_615 = 2131100303;
    public static final int bamboo_dp_616 = 2131100304;
    public static final int bamboo_dp_617 = 2131100305;
    public static final int bamboo_dp_618 = 2131100306;
    public static final int bamboo_dp_619 = 2131100307;

    public static final int bamboo_dp_620 = 2131100309;
    public static final int bamboo_dp_621 = 2131100310;
    public static final int bamboo_dp_622 = 2131100311;
    public static final int bamboo_dp_623 = 2131100312;
    public static final int bamboo_dp_624 = 2131100313;
    public static final int bamboo_dp_625 = 2131100314;
    public static final int bamboo_dp_626 = 2131100315;
    public static final int bamboo_dp_627 = 2131100316;
    public static final int bamboo_dp_628 = 2131100317;
    public static final int bamboo_dp_629 = 2131100318;

    /**
     * bamboo_dp_630 is 2131100320, one above bamboo_dp_63 at 2131100319.
     */
    public static final int bamboo_dp_630 = 2131100320;
    public static final int bamboo_dp_631 = 2131100321;
    public static final int bamboo_dp_632 = 2131100322;
    public static final int bamboo_dp_633 = 2131100323;
    public static final int bamboo_dp_634 = 2131100324;
    public static final int bamboo_dp_635 = 2131100325;
    public static final int bamboo_dp_636 = 2131100326;
    public static final int bamboo_dp_637 = 2131100327;
    public static final int bamboo_dp_638 = 2131100328;
    public static final int bamboo_dp_639 = 2131100329;

    public static final int bamboo_dp_640 = 2131100331;
    public static final int bamboo_dp_641 = 2131100332;
    public static final int bamboo_dp_642 = 2131100333;
    public static final int bamboo_dp_643 = 2131100334;
    public static final int bamboo_dp_644 = 2131100335;
    public static final int bamboo_dp_645 = 2131100336;
    public static final int bamboo_dp_646 = 2131100337;
    public static final int bamboo_dp_647 = 2131100338;
    public static final int bamboo_dp_648 = 2131100339;
    public static final int bamboo_dp_649 = 2131100340;

    /**
     * bamboo_dp_650 has the largest dp suffix but not the largest dp Id. Its value, 2131100342,
     * lies between bamboo_dp_65 (2131100341) and bamboo_dp_66 (2131100343).
     */
    public static final int bamboo_dp_650 = 2131100342;

    /**
     * bamboo_sp_1 is 2131100380, one above bamboo_dp_99. The sp family continues the dp run
     * instead of using a range of its own, so an Id for a new entry in either family must not
     * collide with the other. The eleven names "1" and "10" to "19" place bamboo_sp_2 at
     * 2131100391.
     */
    public static final int bamboo_sp_1  = 2131100380;
    public static final int bamboo_sp_2  = 2131100391;
    public static final int bamboo_sp_3  = 2131100402;
    public static final int bamboo_sp_4  = 2131100413;
    /**
     * bamboo_sp_5 is 2131100413 + 11 = 2131100424, because "4" and "40" to "49" start eleven
     * names. After it, only "5" and "50" start with 5, so bamboo_sp_6 is 2131100426.
     */
    public static final int bamboo_sp_5  = 2131100424;
    /**
     * bamboo_sp_6 to bamboo_sp_9 are consecutive, since no sp name has a two-digit suffix starting
     * with 6 to 9.
     */
    public static final int bamboo_sp_6  = 2131100426;
    public static final int bamboo_sp_7  = 2131100427;
    public static final int bamboo_sp_8  = 2131100428;
    public static final int bamboo_sp_9  = 2131100429;
    /**
     * bamboo_sp_10 is 2131100381, one above bamboo_sp_1. bamboo_sp_10 to bamboo_sp_19 then run
     * consecutively, with no three-digit sp names to interrupt them.
     */
    public static final int bamboo_sp_10 = 2131100381;
    public static final int bamboo_sp_11 = 2131100382;

    public static final int bamboo_sp_12 = 2131100383;

    public static final int bamboo_sp_13 = 2131100384;

    public static final int bamboo_sp_14 = 2131100385;
    public static final int bamboo_sp_15 = 2131100386;
    public static final int bamboo_sp_16 = 2131100387;
    public static final int bamboo_sp_17 = 2131100388;
    public static final int bamboo_sp_18 = 2131100389;
    public static final int bamboo_sp_19 = 2131100390;
    /**
     * bamboo_sp_20 is 2131100392, just after bamboo_sp_2 at 2131100391. The same one-after pattern
     * places bamboo_sp_30 after bamboo_sp_3.
     */
    public static final int bamboo_sp_20 = 2131100392;
    public static final int bamboo_sp_21 = 2131100393;
    public static final int bamboo_sp_22 = 2131100394;
    public static final int bamboo_sp_23 = 2131100395;
    public static final int bamboo_sp_24 = 2131100396;
    public static final int bamboo_sp_25 = 2131100397;
    public static final int bamboo_sp_26 = 2131100398;
    public static final int bamboo_sp_27 = 2131100399;
    public static final int bamboo_sp_28 = 2131100400;
    public static final int bamboo_sp_29 = 2131100401;
    /**
     * bamboo_sp_30 is 2131100403, and bamboo_sp_3 holds 2131100402 directly before it.
     */
    public static final int bamboo_sp_30 = 2131100403;
    public static final int bamboo_sp_31 = 2131100404;
    public static final int bamboo_sp_32 = 2131100405;
    public static final int bamboo_sp_33 = 2131100406;
    public static final int bamboo_sp_34 = 2131100407;
    public static final int bamboo_sp_35 = 2131100408;
    public static final int bamboo_sp_36 = 2131100409;
    public static final int bamboo_sp_37 = 2131100410;
    public static final int bamboo_sp_38 = 2131100411;
    public static final int bamboo_sp_39 = 2131100412;
    /**
     * bamboo_sp_40 is 2131100414, one above bamboo_sp_4 at 2131100413.
     */
    public static final int bamboo_sp_40 = 2131100414;
    public static final int bamboo_sp_41 = 2131100415;
    public static final int bamboo_sp_42 = 2131100416;
    public static final int bamboo_sp_43 = 2131100417;
    public static final int bamboo_sp_44 = 2131100418;
    public static final int bamboo_sp_45 = 2131100419;
    public static final int bamboo_sp_46 = 2131100420;
    public static final int bamboo_sp_47 = 2131100421;
    public static final int bamboo_sp_48 = 2131100422;
    public static final int bamboo_sp_49 = 2131100423;
    /**
     * bamboo_sp_50 is 2131100425, between bamboo_sp_5 (2131100424) and bamboo_sp_6 (2131100426).
     * The highest Id in the class is bamboo_sp_9, at 2131100429.
     */
    public static final int bamboo_sp_50 = 2131100425;
}
