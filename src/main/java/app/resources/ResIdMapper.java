/*
 * Wraps one int and turns it into another int through a fixed switch table. Every input from
 * 2131231576 through 2131231750 gets a positive result, and any other input gets -1. Most inputs
 * come in adjacent pairs that share one result, and each next pair's result is one higher. The
 * returned values run from 2131886089 to 2131886131 and from 2131886137 to 2131886181.
 */
package app.resources;

import java.io.Serializable;

/**
 * It is serializable, and its only state is the int field, so a deserialized instance maps exactly
 * as the original did.
 */
public class ResIdMapper implements Serializable {

    /**
     * The field is public and mutable. getStringResId reads its current value on every call, so
     * reassigning it changes later results.
     */
    public int resId;

    /**
     * The value is not validated here. An unknown value only shows up later, when getStringResId
     * returns -1.
     */
    public ResIdMapper(int resId) {
        this.resId = resId;
    }

    // Maps a view id to the string resource that describes it, or -1 if none.
    public int getStringResId() {
        // The case labels are not in numeric order, but order does not affect lookup. Java rejects
        // duplicate labels, so each input reaches exactly one return. When adding a pair, check
        // that neither value is already listed.
        switch (resId) {
            // From 2131231661 upward, a pair starts at an odd value s, and both s and s+1 return
            // 2131886137 + (s − 2131231661)/2. For example, 2131231699 gives 2131886137 + 19 =
            // 2131886156.
            case 2131231699:
            case 2131231700:
                return 2131886156;
            case 2131231723:
            case 2131231724:
                return 2131886168;
            case 2131231727:
            case 2131231728:
                return 2131886170;
            case 2131231731:
            case 2131231732:
                return 2131886172;
            case 2131231735:
            case 2131231736:
                return 2131886174;
            case 2131231739:
            case 2131231740:
                return 2131886176;
            case 2131231743:
            case 2131231744:
                return 2131886178;
            case 2131231749:
            case 2131231750:
                return 2131886181;
            // This is the first pair after the jump in results. 2131231659 and 2131231660 return
            // 2131886131, but the next pair returns 2131886137, so nothing returns 2131886132
            // through 2131886136.
            case 2131231661:
            case 2131231662:
                return 2131886137;
            case 2131231665:
            case 2131231666:
                return 2131886139;
            case 2131231669:
            case 2131231670:
                return 2131886141;
            case 2131231673:
            case 2131231674:
                return 2131886143;
            case 2131231677:
            case 2131231678:
                return 2131886145;
            case 2131231681:
            case 2131231682:
                return 2131886147;
            case 2131231685:
            case 2131231686:
                return 2131886149;
            case 2131231687:
            case 2131231688:
                return 2131886150;
            case 2131231691:
            case 2131231692:
                return 2131886152;
            case 2131231695:
            case 2131231696:
                return 2131886154;
            case 2131231703:
            case 2131231704:
                return 2131886158;
            case 2131231707:
            case 2131231708:
                return 2131886160;
            case 2131231711:
            case 2131231712:
                return 2131886162;
            case 2131231715:
            case 2131231716:
                return 2131886164;
            case 2131231719:
            case 2131231720:
                return 2131886166;
            case 2131231701:
            case 2131231702:
                return 2131886157;
            case 2131231725:
            case 2131231726:
                return 2131886169;
            case 2131231729:
            case 2131231730:
                return 2131886171;
            case 2131231733:
            case 2131231734:
                return 2131886173;
            case 2131231737:
            case 2131231738:
                return 2131886175;
            case 2131231741:
            case 2131231742:
                return 2131886177;
            case 2131231745:
            case 2131231746:
                return 2131886179;
            case 2131231747:
            case 2131231748:
                return 2131886180;
            case 2131231663:
            case 2131231664:
                return 2131886138;
            case 2131231667:
            case 2131231668:
                return 2131886140;
            case 2131231671:
            case 2131231672:
                return 2131886142;
            case 2131231675:
            case 2131231676:
                return 2131886144;
            case 2131231679:
            case 2131231680:
                return 2131886146;
            case 2131231683:
            case 2131231684:
                return 2131886148;
            case 2131231689:
            case 2131231690:
                return 2131886151;
            case 2131231693:
            case 2131231694:
                return 2131886153;
            case 2131231697:
            case 2131231698:
                return 2131886155;
            case 2131231705:
            case 2131231706:
                return 2131886159;
            case 2131231709:
            case 2131231710:
                return 2131886161;
            case 2131231713:
            case 2131231714:
                return 2131886163;
            case 2131231717:
            case 2131231718:
                return 2131886165;
            case 2131231721:
            case 2131231722:
                return 2131886167;
            case 2131231612:
            case 2131231613:
                return 2131886107;
            case 2131231636:
            case 2131231637:
                return 2131886119;
            case 2131231640:
            case 2131231641:
                return 2131886121;
            case 2131231644:
            case 2131231645:
                return 2131886123;
            case 2131231648:
            case 2131231649:
                return 2131886125;
            // This is the only input without a partner. Because of it, pairs start on even values
            // below it and on odd values above it. So 2131231653 pairs with 2131231654, not with
            // 2131231652.
            case 2131231652:
                return 2131886127;
            // This is the last pair before the gap in results. The pairs from 2131231653 to
            // 2131231660 return 2131886128 through 2131886131, continuing one step at a time from
            // the 2131886127 returned for 2131231652.
            case 2131231659:
            case 2131231660:
                return 2131886131;
            // Below 2131231652, a pair starts at an even value s, and both s and s+1 return
            // 2131886089 + (s − 2131231576)/2. For example, 2131231612 gives 2131886089 + 18 =
            // 2131886107, and 2131231650 gives 2131886126.
            case 2131231576:
            case 2131231577:
                return 2131886089;
            case 2131231580:
            case 2131231581:
                return 2131886091;
            case 2131231584:
            case 2131231585:
                return 2131886093;
            case 2131231588:
            case 2131231589:
                return 2131886095;
            case 2131231592:
            case 2131231593:
                return 2131886097;
            case 2131231596:
            case 2131231597:
                return 2131886099;
            case 2131231600:
            case 2131231601:
                return 2131886101;
            case 2131231602:
            case 2131231603:
                return 2131886102;
            case 2131231606:
            case 2131231607:
                return 2131886104;
            case 2131231616:
            case 2131231617:
                return 2131886109;
            case 2131231620:
            case 2131231621:
                return 2131886111;
            case 2131231624:
            case 2131231625:
                return 2131886113;
            case 2131231628:
            case 2131231629:
                return 2131886115;
            case 2131231632:
            case 2131231633:
                return 2131886117;
            case 2131231614:
            case 2131231615:
                return 2131886108;
            case 2131231638:
            case 2131231639:
                return 2131886120;
            case 2131231642:
            case 2131231643:
                return 2131886122;
            case 2131231646:
            case 2131231647:
                return 2131886124;
            case 2131231650:
            case 2131231651:
                return 2131886126;
            case 2131231653:
            case 2131231654:
                return 2131886128;
            case 2131231655:
            case 2131231656:
                return 2131886129;
            case 2131231657:
            case 2131231658:
                return 2131886130;
            case 2131231578:
            case 2131231579:
                return 2131886090;
            case 2131231582:
            case 2131231583:
                return 2131886092;
            case 2131231586:
            case 2131231587:
                return 2131886094;
            case 2131231590:
            case 2131231591:
                return 2131886096;
            case 2131231594:
            case 2131231595:
                return 2131886098;
            case 2131231598:
            case 2131231599:
                return 2131886100;
            case 2131231604:
            case 2131231605:
                return 2131886103;
            case 2131231608:
            case 2131231609:
                return 2131886105;
            case 2131231610:
            case 2131231611:
                return 2131886106;
            case 2131231618:
            case 2131231619:
                return 2131886110;
            case 2131231622:
            case 2131231623:
                return 2131886112;
            case 2131231626:
            case 2131231627:
                return 2131886114;
            case 2131231630:
            case 2131231631:
                return 2131886116;
            case 2131231634:
            case 2131231635:
                return 2131886118;

            // Every table result is positive, so -1 can never be mistaken for a mapped value.
            // Callers must test for -1 before using the result as a resource.
            default: return -1;

        }
    }


}
