/*
 * An EditText whose two-argument constructor reads a filter type and a limit from XML attributes,
 * installs one or two InputFilters to match, and sets the Enter key to Done. Filters run in array
 * order, and the first is usually a special-character filter. The later filter checks which
 * characters are allowed and caps the length, counted either in chars or in encoded bytes. A
 * filter that returns "" drops the whole insertion and one that returns null accepts it unchanged,
 * so input over the cap is refused outright rather than cut short. setDazooEllipsize switches
 * between plain and masked display.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.taotronics.router.R;
import com.belvevex.network.util.FormatUtils;

import java.util.regex.Pattern;

public class LastInputEditText extends AppCompatEditText{
    /**
     * Rejects the whole insertion when source holds any character listed in containsSpecialChars,
     * the dollar sign included; returning null keeps the typed text.
     */
    private InputFilter specialCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if(containsSpecialChars(source)){
                return "";
            }
            return null;
        }
    };
    /**
     * Same as specialCharFilter but backed by containsSpecialCharsNoDollar, so a dollar sign
     * passes.
     */
    private InputFilter specialCharNoDollarFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if(containsSpecialCharsNoDollar(source)){
                return "";
            }
            return null;
        }
    };
    private Pattern specialCharPattern= Pattern.compile("[`'\"\u2018\u2019\u201c\u201d\\\\$\n\r]");
    /**
     * Each pattern ends in "*" and is used with matches(), so every inserted char must be allowed,
     * and an empty insertion (a deletion) always passes.
     */
    private Pattern alphaNumCommaDashPattern = Pattern.compile("[a-zA-Z0-9.,\\-]*");
    private Pattern alphaNumDashPattern = Pattern.compile("[a-zA-Z0-9.\\-]*");
    private Pattern emailCharPattern = Pattern.compile("[A-Z0-9a-z._%@+-]*");

    /**
     * 十六进制字符及冒号
     */
    private Pattern hexColonPattern = Pattern.compile("[a-fA-F0-9:]*");

    /**
     * Neither this constructor nor the three-argument one installs filters or changes the IME
     * action; only the attribute constructor does both.
     */
    public LastInputEditText(Context context) {
        super(context);
    }
    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LastInputEditText);
        // Index 1 of the styleable is read as the filter type and index 0 as the limit; -1 marks
        // an absent attribute.
        int filterType = array.getInt(1, -1);
        final int maxLength = array.getInt(0,-1);
        // Both values are already in locals, so the filters below capture maxLength and not the
        // recycled TypedArray.
        array.recycle();
        // Both attributes must be present to pick a typed filter, and if either is missing the
        // else branch applies a 32-byte default. A type with no branch below installs no filter at
        // all.
        if(filterType != -1 && maxLength != -1){
           if(filterType == 0){//不能有特殊字符，最大字节数为maxLength

               setFilters(new InputFilter[]{specialCharFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       // The byte budget is the bytes of the current text, minus the number of
                       // chars being replaced, plus the bytes of source. getBytes() uses the
                       // default charset, UTF-8 on Android, so a Chinese character costs 3.
                       // Example: dest "ab", nothing replaced, and one Chinese char gives 2-0+3=5,
                       // which is rejected when maxLength is 4.
                       if((dest.toString().getBytes().length-(dend-dstart))+source.toString().getBytes().length>maxLength){
                           return "";
                       }
                       return null;
                   }
               }});
           }else if(filterType == 1){//不能有特殊字符，最大长度为maxLength
               setFilters(new InputFilter[]{specialCharFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       // Counts chars, not bytes, against the text left after the replaced range.
                       String sou = source.toString();
                       String des = dest.toString();

                       // Example: dest "abcd" with one char selected and source "xy" gives
                       // 2+4-1=5, which is rejected when maxLength is 4.
                       if(sou.length()+des.length()-(dend-dstart)>maxLength){
                           return "";
                       }
                       return null;
                   }
               }});

           }else if(filterType == 2){//只允许0x1F~0x7F之间的字符，最大字节数为maxLength
               setFilters(new InputFilter[]{specialCharNoDollarFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       // One char outside the range rejects all of source, while an empty source
                       // passes. Only single-byte UTF-8 chars reach the cap check, so here bytes
                       // equal chars.
                       boolean isAllPrintable =true;
                       for(int i=0;i<source.length();i++){
                           char c = source.charAt(i);
                           if(!(c>=0x1F&&c<=0x7F))
                           {
                               isAllPrintable = false;
                               break;
                           }

                       }
                       if(isAllPrintable)
                       {
                           if((dest.toString().getBytes().length-(dend-dstart))+source.toString().getBytes().length>maxLength){
                               return "";
                           }
                           return null;
                       }
                       return "";
                   }
               }});
           }else if(filterType == 3) {//字母数字及"." "," "-"，最大长度为maxLength
               setFilters(new InputFilter[]{specialCharFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                       // The character rule runs first, then a char-count cap with the same
                       // formula as type 1.
                       boolean isMatch = matchesAlphaNumCommaDash(source);
                       if (!isMatch) {
                           return "";
                       }

                       if (dest.length() - (dend - dstart) + source.length() > maxLength) {
                           return "";
                       }
                       return null;
                   }
               }});
           }else if(filterType == 4){//字母数字及"." "-"，不包括中文，最大长度为maxLength

                setFilters(new InputFilter[]{specialCharNoDollarFilter, new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Same shape as type 3 without the comma, but behind the no-dollar filter.
                        boolean isMatch = matchesAlphaNumDash(source);
                        if (!isMatch) {
                            return "";
                        }
                        if (dest.length() - (dend - dstart) + source.length() > maxLength) {
                            return "";
                        }
                        return null;

                    }
                }});
           }else if(filterType == 5){//纯数字（最长11字节）或邮箱字符（最长64）
                // The limit attribute is ignored here. FormatUtils.isFeatureDisabledAd, called
                // once at construction, chooses between a digits-only filter capped at 11 bytes
                // and an email-character filter capped at 64 chars.
                setFilters(new InputFilter[]{specialCharFilter, FormatUtils.isFeatureDisabledAd(getContext())?new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        boolean isMatch = true;
                        for(int i=0;i<source.length();i++){
                            char c = source.charAt(i);
                            if('0'>c||c>'9')
                            {
                                isMatch = false;
                                break;
                            }

                        }

                        if (!isMatch) {
                            return "";
                        }

                        // Digits are single bytes, so this cap amounts to 11 digits.
                        if (dest.toString().getBytes().length - (dend - dstart) + source.toString().getBytes().length > 11) {
                            return "";
                        }
                        return null;
                    }
                }:new InputFilter(){
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                        boolean isMatch = matchesEmailChars(source);
                        if (!isMatch) {
                            return "";
                        }

                        if (dest.length() - (dend - dstart) + source.length() > 64) {
                            return "";
                        }
                        return null;
                    }
                }});
            }else if(filterType == 6){//只能为英文和数字，最大字节数为maxLength
               setFilters(new InputFilter[]{specialCharFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       //英文和数字
                       boolean isMatch = true;
                       for(int i=0;i<source.length();i++){
                           char c = source.charAt(i);
                           // The exclusive bounds select '0'-'9', 'A'-'Z' and 'a'-'z', because '/'
                           // and ':', '@' and '[', and '`' and '{' sit just outside each range.
                           if(!( ('/'<c&&c<':')
                                   || ('@'<c&&c<'[')
                                   || ('`'<c&&c<'{') ))
                           {
                               isMatch = false;
                               break;
                           }

                       }

                       if (!isMatch) {
                           return "";
                       }

                       if((dest.toString().getBytes().length-(dend-dstart))+source.toString().getBytes().length>maxLength){
                           return "";
                       }
                       return null;
                   }
               }});
            }else if(filterType == 7){//只能为数字及"," "-"，最大字节数为maxLength
               setFilters(new InputFilter[]{specialCharFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       //数字及"," "-"
                       boolean isMatch = true;
                       for(int i=0;i<source.length();i++){
                           char c = source.charAt(i);
                           // The bounds select '0'-'9' plus ',' and '-', the only two chars
                           // between '+' and '.'.
                           if(!( ('/'<c&&c<':')
                                   || ('+'<c&&c<'.') ))
                           {
                               isMatch = false;
                               break;
                           }

                       }

                       if (!isMatch) {
                           return "";
                       }

                       if((dest.toString().getBytes().length-(dend-dstart))+source.toString().getBytes().length>maxLength){
                           return "";
                       }
                       return null;
                   }
               }});
           }else if(filterType == 8) {//字符可以全部打印字符且不能有单引号，反引号
               // No special-character filter comes first here. This single filter enforces the
               // printable range without quote and backtick, then the byte cap, so a dollar sign,
               // backslash and double quote are accepted.
               setFilters(new InputFilter[]{
                       new InputFilter() {
                           @Override
                           public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                               boolean isMatch = true;
                               for (int i = 0; i < source.length(); i++) {
                                   char c = source.charAt(i);
                                   if (!((c >= 0x1F && c <= 0x7F)&&c!='\''&&c!='`')) {
                                       isMatch = false;
                                       break;
                                   }

                               }

                               if (!isMatch) {
                                   return "";
                               }

                               if (dest.toString().getBytes().length - (dend - dstart) + source.toString().getBytes().length > maxLength) {
                                   return "";
                               }
                               return null;
                           }
                       }});
           }else if(filterType == 9){//只允许"0~9，a~f，A~F及:"，最大长度为maxLength

               // Also a single filter: hexColonPattern decides which characters are allowed, and
               // the length is then capped in chars.
               setFilters(new InputFilter[]{
                       new InputFilter(){
                           @Override
                           public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                               boolean isMatch = matchesHexColon(source);
                               if (!isMatch) {
                                   return "";
                               }

                               if (dest.length() - (dend - dstart) + source.length() > maxLength) {
                                   return "";
                               }
                               return null;
                           }
                       }});
           }else if(filterType == 10){//只允许"."、"/"及数字，最大字节数为maxLength
               setFilters(new InputFilter[]{
                       new InputFilter(){
                           @Override
                           public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                               boolean isMatch = true;


                               for(int i=0;i<source.length();i++){
                                   char c = source.charAt(i);
                                   // The inclusive range '.' to '9' covers '.', '/' and '0'-'9',
                                   // which are adjacent.
                                   if(!(
                                           ('.'<=c&&c<='9')
                                           ))
                                   {
                                       isMatch = false;
                                       break;
                                   }

                               }



                               if (!isMatch) {
                                   return "";
                               }

                               if (dest.toString().getBytes().length - (dend - dstart) + source.toString().getBytes().length > maxLength) {
                                   return "";
                               }
                               return null;
                           }
                       }});
           }else if(filterType == 11) {//不能有特殊字符（允许"$"），最大字节数为maxLength
               // Same byte cap as type 0, but the no-dollar filter lets a dollar sign through.
               setFilters(new InputFilter[]{specialCharNoDollarFilter, new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                       if (dest.toString().getBytes().length - (dend - dstart) + source.toString().getBytes().length > maxLength) {
                           return "";
                       }
                       return null;
                   }
               }});
           }
        }else{//不能有特殊字符，最大字节数为32
            // Default used when either attribute is absent.
            setFilters(new InputFilter[]{specialCharFilter, new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if((dest.toString().getBytes().length-(dend-dstart))+source.toString().getBytes().length>32){
                        return "";
                    }
                    return null;
                }
            }});
        }
        //设置回车键为完成类型
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
    public LastInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * 切换明文/密码显示
     * @param visible true 明文显示，false 密码形式显示
     */
    public void setDazooEllipsize(boolean visible){
        if (visible){
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else{
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * 是否包含特殊字符
     */
    private boolean containsSpecialChars(CharSequence c) {
        String chars = c.toString();

        // The list is straight and curly double quotes, backslash, dollar, newline, carriage
        // return and backtick; a single quote is not among them.
        return (chars.contains("\"")||chars.contains("“")||chars.contains("”")||chars.contains("\\") || chars.contains("$") || chars.contains("\n") || chars.contains("\r")|| chars.contains("`"));
    }


    private boolean containsSpecialCharsNoDollar(CharSequence c) {
        String chars = c.toString();

        // Same list as containsSpecialChars without the dollar sign.
        return (chars.contains("\"")||chars.contains("“")||chars.contains("”") || chars.contains("\\")|| chars.contains("\n") || chars.contains("\r")|| chars.contains("`"));
    }
    private boolean matchesAlphaNumCommaDash(CharSequence c) {
        return alphaNumCommaDashPattern.matcher(c).matches();
    }

    private boolean matchesAlphaNumDash(CharSequence c) {
        return alphaNumDashPattern.matcher(c).matches();
    }
    private boolean matchesEmailChars(CharSequence c) {
        return emailCharPattern.matcher(c).matches();
    }

    private boolean matchesHexColon(CharSequence c){
        return  hexColonPattern.matcher(c).matches();
    }
}
