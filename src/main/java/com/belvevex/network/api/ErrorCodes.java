/*
 * Maps numeric server error codes to localized message strings from the app resources, and
 * separately flags which codes count as recoverable. The two static methods share no state and can
 * be called in any order.
 */
package com.belvevex.network.api;

import android.content.Context;

import com.taotronics.router.R;

public class ErrorCodes {
    /*
     * Present error message according to network error code
     */
    public static String getErrorMessage(Context context, int err) {
        // This empty value is never returned, because every branch, including default, overwrites
        // it with a resource string.
        String message = "";
        switch(err) {
            case 600:
                message = context.getResources().getString(R.string.error_code_600);
                break;
            case 601:
                message = context.getResources().getString(R.string.error_code_601);
                break;
            case 602:
                message = context.getResources().getString(R.string.error_code_602);
                break;
            case 603:
                message = context.getResources().getString(R.string.error_code_603);
                break;
            case 604:
                message = context.getResources().getString(R.string.error_code_604);
                break;
            case 605:
                message = context.getResources().getString(R.string.error_code_605);
                break;
            case 606:
                message = context.getResources().getString(R.string.error_code_606);
                break;
            case 607:
                message = context.getResources().getString(R.string.error_code_607);
                break;
            case 608:
                message = context.getResources().getString(R.string.error_code_608);
                break;
            case 609:
                message = context.getResources().getString(R.string.error_code_609);
                break;
            case 610:
                message = context.getResources().getString(R.string.error_code_610);
                break;
            case 611:
                message = context.getResources().getString(R.string.error_code_611);
                break;
            case 612:
                message = context.getResources().getString(R.string.error_code_612);
                break;
            case 613:
                message = context.getResources().getString(R.string.error_code_613);
                break;
            case 614:
                message = context.getResources().getString(R.string.error_code_614);
                break;
            case 615:
                message = context.getResources().getString(R.string.error_code_615);
                break;
            case 616:
                message = context.getResources().getString(R.string.error_code_616);
                break;
            case 617:
                message = context.getResources().getString(R.string.error_code_617);
                break;
            case 618:
                message = context.getResources().getString(R.string.error_code_618);
                break;
            case 619:
                message = context.getResources().getString(R.string.error_code_619);
                break;
            // Codes 620 through 624 have no case. For example, err 620 falls to default and yields
            // the generic error_net_http text, as does 626.
            case 625:
                message = context.getResources().getString(R.string.error_code_625);
                break;
            // The 700 range covers 700 to 704 only, so 705 falls to the generic text.
            case 700:
                message = context.getResources().getString(R.string.error_code_700);
                break;
            case 701:
                message = context.getResources().getString(R.string.error_code_701);
                break;
            case 702:
                message = context.getResources().getString(R.string.error_code_702);
                break;
            case 703:
                message = context.getResources().getString(R.string.error_code_703);
                break;
            case 704:
                message = context.getResources().getString(R.string.error_code_704);
                break;
            case 800:
                message = context.getResources().getString(R.string.error_code_800);
                break;
            case 801:
                message = context.getResources().getString(R.string.error_code_801);
                break;

            // Any unlisted code, including zero, negative values and other ranges such as 500,
            // gets the generic network error string.
            default:
                message = context.getResources().getString(R.string.error_net_http);
                break;
        }
        return message;
    }

    /**
     * Returns true only for 601, 611 and 612; for example, 600 or 625 return false. The check is
     * independent of getErrorMessage.
     */
    public static boolean isRecoverable(int err) {
        return err == 601 || err == 611 || err == 612;
    }
}
