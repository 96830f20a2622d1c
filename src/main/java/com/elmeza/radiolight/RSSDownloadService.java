package com.elmeza.radiolight;

import java.util.List;

/**
 * Downloads the feed at appContext.getCustomURL() (the schedule, or a nested schedule feed) as
 * PodcastDownloadService does, but stores its entries with appContext.setRss.
 */
public class RSSDownloadService extends PodcastDownloadService {

    @Override
    void store(List<ScheduleEntryBean> entries) {
        RadioLight.getInstance().setRss(entries);
    }
}
