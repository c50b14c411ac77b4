// Stand-in for the ad SDK host interface (ads.AdFragmentInterface) that the ad slot fragments implement.
package ads;

public interface AdFragmentInterface {
    void refresh();
}
