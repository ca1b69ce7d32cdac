/*
 * Maps country codes to flag drawables and carries one country's display data: a name, lower-case
 * two- and three-letter codes, a phone code, phone-number length bounds and an integer ID. A
 * static table is filled once when the class loads and is read only through flagResIdForAlpha,
 * which falls back to a default drawable for unknown codes. Each instance resolves its flag from
 * its two-letter code on the first getFlagResourceID call and keeps the result in a cache field.
 * That cache is the only instance field that changes after construction. Instances travel either
 * through Java serialization or through a Parcel, and the Parcel write and read orders must stay
 * in step.
 */
package com.calsatra.lib.Countries;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsatra.lib.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryInfo implements Serializable, Parcelable {
    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible.
     * All instance fields are serialized, the flag cache included, but the static table is not.
     */
    private static final long serialVersionUID = 5576827420051029311L;

    /**
     * Lookup table from a lower-case code to a flag drawable ID. Only the static block below
     * writes to it, so after class loading it is effectively read-only and shared by every
     * instance. Most keys are two-letter codes, but any string can be a key, as the longer entries
     * show. A second put with the same key would silently replace the earlier one, so a later line
     * would win.
     */
    private static final Map<String, Integer> _alphaCodesResIDMap = new HashMap<String, Integer>();
    static {

        // built-in
        _alphaCodesResIDMap.put   ("calsatra", R.drawable.flag_calsatra);

        // exceptions
        _alphaCodesResIDMap.put         ("cc", R.drawable.flag_au);
        // Not every key is alphabetic. This one is made of digits, and lowercasing leaves digits
        // unchanged, so it matches only when the caller passes exactly this string.
        _alphaCodesResIDMap.put        ("276", R.drawable.flag_fr);
        // The entries from here to the end of this group point at flag_fr or flag_es. Several keys
        // therefore share one drawable ID, and a reverse lookup from an ID back to a code would
        // not be unique.
        _alphaCodesResIDMap.put         ("gf", R.drawable.flag_fr);
        _alphaCodesResIDMap.put         ("mq", R.drawable.flag_fr);
        _alphaCodesResIDMap.put         ("nc", R.drawable.flag_fr);
        _alphaCodesResIDMap.put         ("re", R.drawable.flag_fr);
        _alphaCodesResIDMap.put         ("pm", R.drawable.flag_fr);
        _alphaCodesResIDMap.put         ("wf", R.drawable.flag_fr);
        _alphaCodesResIDMap.put         ("ic", R.drawable.flag_es);

        // others
        _alphaCodesResIDMap.put        ("ab", R.drawable.flag_ab);
        _alphaCodesResIDMap.put        ("ad", R.drawable.flag_ad);
        _alphaCodesResIDMap.put        ("ae", R.drawable.flag_ae);
        _alphaCodesResIDMap.put        ("af", R.drawable.flag_af);
        _alphaCodesResIDMap.put        ("ag", R.drawable.flag_ag);
        _alphaCodesResIDMap.put        ("ai", R.drawable.flag_ai);
        _alphaCodesResIDMap.put        ("al", R.drawable.flag_al);
        _alphaCodesResIDMap.put        ("am", R.drawable.flag_am);
        _alphaCodesResIDMap.put        ("an", R.drawable.flag_an);
        _alphaCodesResIDMap.put        ("ao", R.drawable.flag_ao);
        _alphaCodesResIDMap.put        ("aq", R.drawable.flag_aq);
        _alphaCodesResIDMap.put        ("ar", R.drawable.flag_ar);
        _alphaCodesResIDMap.put        ("as", R.drawable.flag_as);
        _alphaCodesResIDMap.put        ("at", R.drawable.flag_at);
        _alphaCodesResIDMap.put        ("au", R.drawable.flag_au);
        _alphaCodesResIDMap.put        ("aw", R.drawable.flag_aw);
        _alphaCodesResIDMap.put        ("ax", R.drawable.flag_ax);
        _alphaCodesResIDMap.put        ("az", R.drawable.flag_az);
        _alphaCodesResIDMap.put        ("ba", R.drawable.flag_ba);
        _alphaCodesResIDMap.put        ("bb", R.drawable.flag_bb);
        _alphaCodesResIDMap.put        ("bd", R.drawable.flag_bd);
        _alphaCodesResIDMap.put        ("be", R.drawable.flag_be);
        _alphaCodesResIDMap.put        ("bf", R.drawable.flag_bf);
        _alphaCodesResIDMap.put        ("bg", R.drawable.flag_bg);
        _alphaCodesResIDMap.put        ("bh", R.drawable.flag_bh);
        _alphaCodesResIDMap.put        ("bi", R.drawable.flag_bi);
        _alphaCodesResIDMap.put        ("bj", R.drawable.flag_bj);
        _alphaCodesResIDMap.put        ("bl", R.drawable.flag_bl);
        _alphaCodesResIDMap.put        ("bm", R.drawable.flag_bm);
        _alphaCodesResIDMap.put        ("bn", R.drawable.flag_bn);
        _alphaCodesResIDMap.put        ("bo", R.drawable.flag_bo);
        _alphaCodesResIDMap.put        ("br", R.drawable.flag_br);
        _alphaCodesResIDMap.put        ("bs", R.drawable.flag_bs);
        _alphaCodesResIDMap.put        ("bt", R.drawable.flag_bt);
        _alphaCodesResIDMap.put        ("bw", R.drawable.flag_bw);
        _alphaCodesResIDMap.put        ("by", R.drawable.flag_by);
        _alphaCodesResIDMap.put        ("bz", R.drawable.flag_bz);
        _alphaCodesResIDMap.put        ("ca", R.drawable.flag_ca);
        _alphaCodesResIDMap.put        ("cd", R.drawable.flag_cd);
        _alphaCodesResIDMap.put        ("cf", R.drawable.flag_cf);
        _alphaCodesResIDMap.put        ("cg", R.drawable.flag_cg);
        _alphaCodesResIDMap.put        ("ch", R.drawable.flag_ch);
        _alphaCodesResIDMap.put        ("ci", R.drawable.flag_ci);
        _alphaCodesResIDMap.put        ("cl", R.drawable.flag_cl);
        _alphaCodesResIDMap.put        ("cm", R.drawable.flag_cm);
        _alphaCodesResIDMap.put        ("cn", R.drawable.flag_cn);
        _alphaCodesResIDMap.put        ("co", R.drawable.flag_co);
        _alphaCodesResIDMap.put        ("cr", R.drawable.flag_cr);
        _alphaCodesResIDMap.put        ("cu", R.drawable.flag_cu);
        _alphaCodesResIDMap.put        ("cv", R.drawable.flag_cv);
        _alphaCodesResIDMap.put        ("cy", R.drawable.flag_cy);
        _alphaCodesResIDMap.put        ("cz", R.drawable.flag_cz);
        _alphaCodesResIDMap.put        ("de", R.drawable.flag_de);
        _alphaCodesResIDMap.put        ("dj", R.drawable.flag_dj);
        _alphaCodesResIDMap.put        ("dk", R.drawable.flag_dk);
        _alphaCodesResIDMap.put        ("dm", R.drawable.flag_dm);
        _alphaCodesResIDMap.put        ("do", R.drawable.flag_do);
        _alphaCodesResIDMap.put        ("dz", R.drawable.flag_dz);
        _alphaCodesResIDMap.put        ("ec", R.drawable.flag_ec);
        _alphaCodesResIDMap.put        ("ee", R.drawable.flag_ee);
        _alphaCodesResIDMap.put        ("eg", R.drawable.flag_eg);
        _alphaCodesResIDMap.put        ("eh", R.drawable.flag_eh);
        _alphaCodesResIDMap.put        ("er", R.drawable.flag_er);
        _alphaCodesResIDMap.put        ("es", R.drawable.flag_es);
        _alphaCodesResIDMap.put        ("et", R.drawable.flag_et);
        _alphaCodesResIDMap.put        ("fi", R.drawable.flag_fi);
        _alphaCodesResIDMap.put        ("fj", R.drawable.flag_fj);
        _alphaCodesResIDMap.put        ("fk", R.drawable.flag_fk);
        _alphaCodesResIDMap.put        ("fm", R.drawable.flag_fm);
        _alphaCodesResIDMap.put        ("fo", R.drawable.flag_fo);
        _alphaCodesResIDMap.put        ("fr", R.drawable.flag_fr);
        _alphaCodesResIDMap.put        ("ga", R.drawable.flag_ga);
        _alphaCodesResIDMap.put        ("gb", R.drawable.flag_gb);
        _alphaCodesResIDMap.put        ("gd", R.drawable.flag_gd);
        _alphaCodesResIDMap.put        ("ge", R.drawable.flag_ge);
        _alphaCodesResIDMap.put        ("gg", R.drawable.flag_gg);
        _alphaCodesResIDMap.put        ("gh", R.drawable.flag_gh);
        _alphaCodesResIDMap.put        ("gl", R.drawable.flag_gl);
        _alphaCodesResIDMap.put        ("gm", R.drawable.flag_gm);
        _alphaCodesResIDMap.put        ("gn", R.drawable.flag_gn);
        _alphaCodesResIDMap.put        ("gq", R.drawable.flag_gq);
        _alphaCodesResIDMap.put        ("gr", R.drawable.flag_gr);
        _alphaCodesResIDMap.put        ("gs", R.drawable.flag_gs);
        _alphaCodesResIDMap.put        ("gt", R.drawable.flag_gt);
        _alphaCodesResIDMap.put        ("gu", R.drawable.flag_gu);
        _alphaCodesResIDMap.put        ("gw", R.drawable.flag_gw);
        _alphaCodesResIDMap.put        ("gy", R.drawable.flag_gy);
        _alphaCodesResIDMap.put        ("hk", R.drawable.flag_hk);
        _alphaCodesResIDMap.put        ("hn", R.drawable.flag_hn);
        _alphaCodesResIDMap.put        ("hr", R.drawable.flag_hr);
        _alphaCodesResIDMap.put        ("ht", R.drawable.flag_ht);
        _alphaCodesResIDMap.put        ("hu", R.drawable.flag_hu);
        _alphaCodesResIDMap.put        ("id", R.drawable.flag_id);
        _alphaCodesResIDMap.put        ("ie", R.drawable.flag_ie);
        _alphaCodesResIDMap.put        ("il", R.drawable.flag_il);
        _alphaCodesResIDMap.put        ("im", R.drawable.flag_im);
        _alphaCodesResIDMap.put        ("in", R.drawable.flag_in);
        _alphaCodesResIDMap.put        ("iq", R.drawable.flag_iq);
        _alphaCodesResIDMap.put        ("ir", R.drawable.flag_ir);
        _alphaCodesResIDMap.put        ("is", R.drawable.flag_is);
        _alphaCodesResIDMap.put        ("it", R.drawable.flag_it);
        _alphaCodesResIDMap.put        ("je", R.drawable.flag_je);
        _alphaCodesResIDMap.put        ("jm", R.drawable.flag_jm);
        _alphaCodesResIDMap.put        ("jo", R.drawable.flag_jo);
        _alphaCodesResIDMap.put        ("jp", R.drawable.flag_jp);
        _alphaCodesResIDMap.put        ("ke", R.drawable.flag_ke);
        _alphaCodesResIDMap.put        ("kg", R.drawable.flag_kg);
        _alphaCodesResIDMap.put        ("kh", R.drawable.flag_kh);
        _alphaCodesResIDMap.put        ("ki", R.drawable.flag_ki);
        _alphaCodesResIDMap.put        ("km", R.drawable.flag_km);
        _alphaCodesResIDMap.put        ("kn", R.drawable.flag_kn);
        _alphaCodesResIDMap.put        ("kp", R.drawable.flag_kp);
        _alphaCodesResIDMap.put        ("kr", R.drawable.flag_kr);
        _alphaCodesResIDMap.put        ("kw", R.drawable.flag_kw);
        _alphaCodesResIDMap.put        ("ky", R.drawable.flag_ky);
        _alphaCodesResIDMap.put        ("kz", R.drawable.flag_kz);
        _alphaCodesResIDMap.put        ("la", R.drawable.flag_la);
        _alphaCodesResIDMap.put        ("lb", R.drawable.flag_lb);
        _alphaCodesResIDMap.put        ("lc", R.drawable.flag_lc);
        _alphaCodesResIDMap.put        ("li", R.drawable.flag_li);
        _alphaCodesResIDMap.put        ("lk", R.drawable.flag_lk);
        _alphaCodesResIDMap.put        ("lr", R.drawable.flag_lr);
        _alphaCodesResIDMap.put        ("ls", R.drawable.flag_ls);
        _alphaCodesResIDMap.put        ("lt", R.drawable.flag_lt);
        _alphaCodesResIDMap.put        ("lu", R.drawable.flag_lu);
        _alphaCodesResIDMap.put        ("lv", R.drawable.flag_lv);
        _alphaCodesResIDMap.put        ("ly", R.drawable.flag_ly);
        _alphaCodesResIDMap.put        ("ma", R.drawable.flag_ma);
        _alphaCodesResIDMap.put        ("mc", R.drawable.flag_mc);
        _alphaCodesResIDMap.put        ("md", R.drawable.flag_md);
        _alphaCodesResIDMap.put        ("me", R.drawable.flag_me);
        _alphaCodesResIDMap.put        ("mg", R.drawable.flag_mg);
        _alphaCodesResIDMap.put        ("mh", R.drawable.flag_mh);
        _alphaCodesResIDMap.put        ("mk", R.drawable.flag_mk);
        _alphaCodesResIDMap.put        ("ml", R.drawable.flag_ml);
        _alphaCodesResIDMap.put        ("mm", R.drawable.flag_mm);
        _alphaCodesResIDMap.put        ("mn", R.drawable.flag_mn);
        _alphaCodesResIDMap.put        ("mo", R.drawable.flag_mo);
        _alphaCodesResIDMap.put        ("mp", R.drawable.flag_mp);
        _alphaCodesResIDMap.put        ("mr", R.drawable.flag_mr);
        _alphaCodesResIDMap.put        ("ms", R.drawable.flag_ms);
        _alphaCodesResIDMap.put        ("mt", R.drawable.flag_mt);
        _alphaCodesResIDMap.put        ("mu", R.drawable.flag_mu);
        _alphaCodesResIDMap.put        ("mv", R.drawable.flag_mv);
        _alphaCodesResIDMap.put        ("mw", R.drawable.flag_mw);
        _alphaCodesResIDMap.put        ("mx", R.drawable.flag_mx);
        _alphaCodesResIDMap.put        ("my", R.drawable.flag_my);
        _alphaCodesResIDMap.put        ("mz", R.drawable.flag_mz);
        _alphaCodesResIDMap.put        ("na", R.drawable.flag_na);
        _alphaCodesResIDMap.put        ("ne", R.drawable.flag_ne);
        _alphaCodesResIDMap.put        ("nf", R.drawable.flag_nf);
        _alphaCodesResIDMap.put        ("ng", R.drawable.flag_ng);
        _alphaCodesResIDMap.put        ("ni", R.drawable.flag_ni);
        _alphaCodesResIDMap.put        ("nl", R.drawable.flag_nl);
        _alphaCodesResIDMap.put        ("no", R.drawable.flag_no);
        _alphaCodesResIDMap.put        ("np", R.drawable.flag_np);
        _alphaCodesResIDMap.put        ("nr", R.drawable.flag_nr);
        _alphaCodesResIDMap.put        ("nz", R.drawable.flag_nz);
        _alphaCodesResIDMap.put        ("om", R.drawable.flag_om);
        _alphaCodesResIDMap.put        ("pa", R.drawable.flag_pa);
        _alphaCodesResIDMap.put        ("pe", R.drawable.flag_pe);
        _alphaCodesResIDMap.put        ("pg", R.drawable.flag_pg);
        _alphaCodesResIDMap.put        ("ph", R.drawable.flag_ph);
        _alphaCodesResIDMap.put        ("pk", R.drawable.flag_pk);
        _alphaCodesResIDMap.put        ("pl", R.drawable.flag_pl);
        _alphaCodesResIDMap.put        ("pn", R.drawable.flag_pn);
        _alphaCodesResIDMap.put        ("pr", R.drawable.flag_pr);
        _alphaCodesResIDMap.put        ("ps", R.drawable.flag_ps);
        _alphaCodesResIDMap.put        ("pt", R.drawable.flag_pt);
        _alphaCodesResIDMap.put        ("pw", R.drawable.flag_pw);
        _alphaCodesResIDMap.put        ("py", R.drawable.flag_py);
        _alphaCodesResIDMap.put        ("qa", R.drawable.flag_qa);
        _alphaCodesResIDMap.put        ("ro", R.drawable.flag_ro);
        _alphaCodesResIDMap.put        ("rs", R.drawable.flag_rs);
        _alphaCodesResIDMap.put        ("ru", R.drawable.flag_ru);
        _alphaCodesResIDMap.put        ("rw", R.drawable.flag_rw);
        _alphaCodesResIDMap.put        ("sa", R.drawable.flag_sa);
        _alphaCodesResIDMap.put        ("sb", R.drawable.flag_sb);
        _alphaCodesResIDMap.put        ("sc", R.drawable.flag_sc);
        _alphaCodesResIDMap.put        ("sd", R.drawable.flag_sd);
        _alphaCodesResIDMap.put        ("se", R.drawable.flag_se);
        _alphaCodesResIDMap.put        ("sg", R.drawable.flag_sg);
        _alphaCodesResIDMap.put        ("sh", R.drawable.flag_sh);
        _alphaCodesResIDMap.put        ("si", R.drawable.flag_si);
        _alphaCodesResIDMap.put        ("sk", R.drawable.flag_sk);
        _alphaCodesResIDMap.put        ("sl", R.drawable.flag_sl);
        _alphaCodesResIDMap.put        ("sm", R.drawable.flag_sm);
        _alphaCodesResIDMap.put        ("sn", R.drawable.flag_sn);
        _alphaCodesResIDMap.put        ("so", R.drawable.flag_so);
        _alphaCodesResIDMap.put        ("sr", R.drawable.flag_sr);
        _alphaCodesResIDMap.put        ("st", R.drawable.flag_st);
        _alphaCodesResIDMap.put        ("sv", R.drawable.flag_sv);
        _alphaCodesResIDMap.put        ("sy", R.drawable.flag_sy);
        _alphaCodesResIDMap.put        ("sz", R.drawable.flag_sz);
        _alphaCodesResIDMap.put        ("tc", R.drawable.flag_tc);
        _alphaCodesResIDMap.put        ("td", R.drawable.flag_td);
        _alphaCodesResIDMap.put        ("tg", R.drawable.flag_tg);
        _alphaCodesResIDMap.put        ("th", R.drawable.flag_th);
        _alphaCodesResIDMap.put        ("tj", R.drawable.flag_tj);
        _alphaCodesResIDMap.put        ("tl", R.drawable.flag_tl);
        _alphaCodesResIDMap.put        ("tm", R.drawable.flag_tm);
        _alphaCodesResIDMap.put        ("tn", R.drawable.flag_tn);
        _alphaCodesResIDMap.put        ("to", R.drawable.flag_to);
        _alphaCodesResIDMap.put        ("tr", R.drawable.flag_tr);
        _alphaCodesResIDMap.put        ("tt", R.drawable.flag_tt);
        _alphaCodesResIDMap.put        ("tv", R.drawable.flag_tv);
        _alphaCodesResIDMap.put        ("tw", R.drawable.flag_tw);
        _alphaCodesResIDMap.put        ("tz", R.drawable.flag_tz);
        _alphaCodesResIDMap.put        ("ua", R.drawable.flag_ua);
        _alphaCodesResIDMap.put        ("ug", R.drawable.flag_ug);
        _alphaCodesResIDMap.put        ("us", R.drawable.flag_us);
        _alphaCodesResIDMap.put        ("uy", R.drawable.flag_uy);
        _alphaCodesResIDMap.put        ("uz", R.drawable.flag_uz);
        _alphaCodesResIDMap.put        ("va", R.drawable.flag_va);
        _alphaCodesResIDMap.put        ("vc", R.drawable.flag_vc);
        _alphaCodesResIDMap.put        ("ve", R.drawable.flag_ve);
        _alphaCodesResIDMap.put        ("vg", R.drawable.flag_vg);
        _alphaCodesResIDMap.put        ("vi", R.drawable.flag_vi);
        _alphaCodesResIDMap.put        ("vn", R.drawable.flag_vn);
        _alphaCodesResIDMap.put        ("vu", R.drawable.flag_vu);
        _alphaCodesResIDMap.put        ("ws", R.drawable.flag_ws);
        _alphaCodesResIDMap.put        ("ye", R.drawable.flag_ye);
        _alphaCodesResIDMap.put        ("za", R.drawable.flag_za);
        _alphaCodesResIDMap.put        ("zm", R.drawable.flag_zm);
        _alphaCodesResIDMap.put        ("zw", R.drawable.flag_zw);
    }

    /**
     * Static, so callers can resolve a flag from a bare code without building a CountryInfo.
     * getFlagResourceID delegates here with the instance's two-letter code. Examples: "DE" gives
     * flag_de, "cc" gives flag_au, and "xx" gives flag_def.
     */
    public static int flagResIdForAlpha(String alpha) {
        // The key is lowercased before lookup because every map key is stored in lower case, so
        // "US", "Us" and "us" all find the same flag; the US locale keeps the I of "IT" from
        // becoming a dotless i under a Turkish default locale. A null alpha throws here. Any code
        // with no entry, including an empty string, gets the generic flag_def drawable rather than
        // a zero ID.
        Integer resourceID = _alphaCodesResIDMap.get(alpha.toLowerCase(Locale.US));
        return resourceID != null ? resourceID : R.drawable.flag_def;
    }

    /**
     * The name and the phone code are never null, because the constructor replaces null with an
     * empty string. Their getters can be used without null checks.
     */
    private final String _country_name;
    private final String _phone_code;
    /**
     * Only the two-letter code takes part in the flag lookup. Apart from its getter, serialization
     * and parceling, nothing in this class reads the three-letter code.
     */
    private final String _country_code_alpha2;
    private final String _country_code_alpha3;
    /**
     * An ID chosen by the caller, which this class neither checks nor derives.
     */
    private final int _country_id;
    /**
     * Both length bounds are stored exactly as passed. The class applies no range rule to them, so
     * their meaning is left to callers.
     */
    private final int _min_phone_len;
    private final int _max_phone_len;
    /**
     * Lazy cache for the flag drawable, where zero means not yet resolved. This works because
     * generated Android resource IDs are never zero and flagResIdForAlpha always returns one of
     * them. Once the cache has been set, it never returns to zero.
     */
    private int _flagResID = 0;

    /**
     * Arguments come in the order ID, name, alpha2, alpha3, phone code, then min before max. The
     * Parcel creator reads max before min and must hand them back in this order. Example: new
     * CountryInfo(1, null, "FR", null, "33", 9, 9) yields name "", alpha2 "fr", alpha3 "" and
     * phone code "33".
     */
    public CountryInfo(int country_id, String name, String alpha2,
                       String alpha3, String phone_code,int min_phone_len, int max_phone_len) {
        _country_id = country_id;
        _min_phone_len = min_phone_len;
        _max_phone_len = max_phone_len;
        _country_name = (name != null) ? name : "";
        _phone_code = (phone_code != null) ? phone_code : "";
        // Both alpha codes are lowercased on entry, so getAlpha2 and getAlpha3 always return lower
        // case. That lets flagResIdForAlpha find them without further changes. Lowercasing uses
        // the US locale, the same one the lookup uses, whatever the device's default locale.
        _country_code_alpha2 = (alpha2 != null) ? alpha2.toLowerCase(Locale.US) : "";
        _country_code_alpha3 = (alpha3 != null) ? alpha3.toLowerCase(Locale.US) : "";
    }

    public int getID() {
        return _country_id;
    }

    public String getName() {
        return _country_name;
    }

    /**
     * Resolves the flag on the first call and caches it. Example: alpha2 "es" gives flag_es, while
     * an instance built with a null alpha2 holds "" and gets flag_def. The method is not
     * synchronized, so two threads racing here may both do the lookup. They store the same value,
     * so callers still see one result.
     */
    public int getFlagResourceID() {
        if (_flagResID == 0) {
            _flagResID = flagResIdForAlpha(_country_code_alpha2);
        }

        return _flagResID;
    }

    /**
     * Never null. A missing code is stored as an empty string, which flagResIdForAlpha maps to
     * flag_def.
     */
    public String getAlpha2() {
        return _country_code_alpha2;
    }

    public String getAlpha3() {
        return _country_code_alpha3;
    }

    public String getPhoneCode() {
        return _phone_code;
    }

    public int getMinPhoneLength() {
        return _min_phone_len;
    }

    public int getMaxPhoneLength() {
        return _max_phone_len;
    }

    // Parcelable support
    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no special objects such as file descriptors; only
        // strings and ints are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is alpha2, alpha3, ID, name, phone code, max length, min length, then
        // the flag cache. createFromParcel reads the same sequence, and any change on one side
        // must be mirrored on the other, or values land in the wrong fields.
        dest.writeString(_country_code_alpha2);
        dest.writeString(_country_code_alpha3);
        dest.writeInt(_country_id);
        dest.writeString(_country_name);
        dest.writeString(_phone_code);
        dest.writeInt(_max_phone_len);
        dest.writeInt(_min_phone_len);
        // The cache is written even while it is still zero. The reader then restores zero, and the
        // flag is resolved lazily on the receiving side, as for a fresh instance.
        dest.writeInt(_flagResID);
    }

    /**
     * Parcelable requires a public static field with exactly this name, and the framework looks it
     * up when it rebuilds an instance from a parcel.
     */
    public static final Parcelable.Creator<CountryInfo> CREATOR = new Parcelable.Creator<CountryInfo>() {
        @Override
        public CountryInfo createFromParcel(final Parcel source) {
            final String alpha2 = source.readString();
            final String alpha3 = source.readString();
            final int country_id = source.readInt();
            final String name = source.readString();
            final String phone_code = source.readString();
            // Max is read before min to match writeToParcel. Both are then passed to the
            // constructor in its min, max order.
            final int max_phone_len = source.readInt();
            final int min_phone_len = source.readInt();
            // Going through the constructor lowercases the codes again and turns any null string
            // back into an empty one. A parceled instance therefore keeps the same invariants as
            // one built directly.
            final CountryInfo ret = new CountryInfo(country_id, name, alpha2, alpha3, phone_code, min_phone_len, max_phone_len);
            final int flagResID = source.readInt();
            // Set after construction because the constructor has no parameter for it. The nested
            // creator can write this private field because it lives inside the class. A non-zero
            // value here makes getFlagResourceID skip the lookup.
            ret._flagResID = flagResID;
            return ret;
        }

        @Override
        public CountryInfo[] newArray(final int size) {
            // Returns an array of the requested length for the framework to fill, with every slot
            // starting as null.
            return new CountryInfo[size];
        }
    };
}
