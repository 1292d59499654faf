/*
 * Builds the complete HTML page for the capture gallery as one string, in two views chosen by
 * selectedGame. When it is null the page is a grid of game folders; otherwise it is one folder's
 * contact sheet with a featured capture, selection controls, downloads or connection help, and
 * deletion. render assembles the view-specific markup in a StringBuilder and then fills the shared
 * TEMPLATE's {{...}} placeholders with a chain of String.replace calls. The headset flag, the
 * nativeShell flag and both together decide which links, menus and targets the page gets. The
 * small static helpers escape text, format counts and sizes, and produce icon markup.
 */
package com.valnetor.questdrop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and no instance state, so each render call builds its page from its
 * arguments alone.
 */
final class GalleryPage {

    /**
     * Page skeleton in which each {{NAME}} placeholder is filled by render. The inline head script
     * sets data-theme before the stylesheet applies. Inside the native shell it uses
     * data-native-appearance and resolves "system" through data-system-theme. In a browser it
     * reads the 'captures-appearance' localStorage entry, defaulting to 'system', which it
     * resolves with the prefers-color-scheme media query. Any exception is swallowed, leaving
     * data-theme="light".
     */
    private static final String TEMPLATE =
        "<!doctype html><html lang=\"en\" data-theme=\"light\" data-native-shell=\"{{NATIVE_SHELL}}\" data-native-appearance=\"{{NATIVE_APPEARANCE}}\" data-system-theme=\"{{SYSTEM_THEME}}\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><meta name=\"color-scheme\" content=\"light dark\"><title>CaptureHop · {{TITLE}} · Lumen Works</title>\n"
        + "<script>try{let d=document.documentElement.dataset,native=d.nativeShell==='true',choice=native?d.nativeAppearance:localStorage.getItem('captures-appearance')||'system';d.theme=choice==='system'?(native?d.systemTheme:matchMedia('(prefers-color-scheme: dark)').matches?'dark':'light'):choice}catch(e){}</script>\n"
        + "<link rel=\"stylesheet\" href=\"ui/gallery.css\"><script defer src=\"ui/gallery.js\"></script></head>\n"
        + "<body class=\"{{MODE}}\" data-delete-token=\"{{DELETE_TOKEN}}\" data-demo=\"{{IS_DEMO}}\" data-connected=\"{{RECEIVER_CONNECTED}}\" data-folder-cleanup=\"{{FOLDER_CLEANUP}}\"><header><a class=\"brand\" href=\"{{HOME_URL}}\" aria-label=\"CaptureHop home\"><img src=\"ui/app-icon.png\" alt=\"\" width=\"44\" height=\"44\"><span>CaptureHop<small>by Lumen Works</small></span></a>"
        + "<div class=\"header-actions\"><span class=\"connection\"><span class=\"icon\" aria-hidden=\"true\">check_circle</span><span id=\"health\">Connecting…</span></span>{{CONNECT}}"
        + "<button class=\"icon-button\" aria-label=\"Appearance\" onclick=\"toggleMenu('appearanceMenu',this)\"><span class=\"icon\" aria-hidden=\"true\">palette</span></button>"
        + "<button class=\"icon-button\" aria-label=\"More options\" onclick=\"toggleMenu('moreMenu',this)\"><span class=\"icon\" aria-hidden=\"true\">more_horiz</span></button></div>\n"
        + "<div class=\"popover\" id=\"appearanceMenu\" hidden><h2>Appearance</h2><button data-theme-choice=\"light\">Light</button><button data-theme-choice=\"system\">Use system setting</button><button data-theme-choice=\"dark\">Dark</button></div>"
        + "<div class=\"popover\" id=\"moreMenu\" hidden><h2>CaptureHop</h2>{{CAPTURE_ACTIONS}}{{NATIVE_ACTIONS}}"
        + "<button id=\"aboutApp\"><span class=\"icon\" aria-hidden=\"true\">info</span>About CaptureHop</button>"
        + "<button id=\"connectionDetails\"><span class=\"icon\" aria-hidden=\"true\">info</span>Connection diagnostics</button></div></header>\n"
        + "<main>{{CONTENT}}<footer>{{DEMO}}<span>Local Wi-Fi · Original files · No account</span>"
        + "<button class=\"footer-about\" onclick=\"document.getElementById('aboutApp').click()\">About CaptureHop</button></footer></main>\n"
        + "<dialog id=\"aboutDialog\" aria-labelledby=\"aboutTitle\"><div class=\"dialog-header\"><h2 id=\"aboutTitle\">About CaptureHop</h2>"
        + "<button class=\"icon-button\" aria-label=\"Close About\" onclick=\"this.closest('dialog').close()\"><span class=\"icon\" aria-hidden=\"true\">close</span></button></div>"
        + "<div class=\"about-identity\"><img src=\"ui/app-icon.png\" alt=\"\" width=\"76\" height=\"76\"><div><strong>CaptureHop</strong><span>by Lumen Works</span><small>Version {{APP_VERSION}}</small></div></div>"
        + "<p>Your Quest captures. On your devices.</p><p>Browse screenshots and recordings by game, download original files over your local Wi-Fi, then remove reviewed originals to free space.</p>"
        + "<dl class=\"about-facts\"><dt>Your files</dt><dd>Capture files stay on your local network. Internet is used to pair and remember browsers.</dd>"
        + "<dt>You’re in control</dt><dd>No account required. Folder access is optional and can be revoked in Browser cleanup. Deletion always needs your confirmation.</dd>"
        + "<dt>While downloading</dt><dd>Keep the Quest app running and the headset awake until downloads finish.</dd></dl>"
        + "<div class=\"about-links\"><a href=\"{{WEBSITE_URL}}\" {{EXTERNAL_TARGET}}>Lumen Works ↗</a><a href=\"{{HELP_URL}}\" {{EXTERNAL_TARGET}}>Setup &amp; help ↗</a></div>"
        + "<details id=\"licenseDetails\"><summary>Open-source licenses</summary><pre id=\"licenseText\">Open to load bundled licenses.</pre></details></dialog>\n"
        + "<dialog id=\"qrDialog\"><div class=\"dialog-header\"><h2>Connect your device</h2><button class=\"icon-button\" aria-label=\"Close QR code\" onclick=\"this.closest('dialog').close()\"><span class=\"icon\" aria-hidden=\"true\">close</span></button></div>"
        + "<p id=\"qrHint\">Scan through a headset lens with your phone’s camera.</p>"
        + "<img id=\"qrImage\" src=\"qr\" alt=\"Connection QR code\">"
        + "<code id=\"qrUrl\" data-base=\"{{SHARE_URL}}\">{{SHARE_URL}}</code><p class=\"dialog-note\">Both devices need the same home Wi-Fi.</p></dialog>\n"
        + "<dialog id=\"photoDialog\"><div class=\"dialog-header\"><h2>Screenshot</h2><button class=\"icon-button\" aria-label=\"Close screenshot\" onclick=\"this.closest('dialog').close()\"><span class=\"icon\" aria-hidden=\"true\">close</span></button></div>"
        + "<img id=\"fullPhoto\" alt=\"Full screenshot\"></dialog>\n"
        + "<dialog id=\"detailsDialog\"><div class=\"dialog-header\"><h2>Capture details</h2><button class=\"icon-button\" aria-label=\"Close details\" onclick=\"this.closest('dialog').close()\"><span class=\"icon\" aria-hidden=\"true\">close</span></button></div>"
        + "<dl id=\"detailsList\"></dl></dialog>"
        + "<dialog id=\"connectionDialog\"><div class=\"dialog-header\"><h2>Connection diagnostics</h2>"
        + "<button class=\"icon-button\" aria-label=\"Close connection diagnostics\" onclick=\"this.closest('dialog').close()\"><span class=\"icon\" aria-hidden=\"true\">close</span></button></div>"
        + "<pre id=\"diagnosticsLog\">Loading connection details…</pre></dialog>"
        + "<dialog id=\"cleanupDialog\" aria-labelledby=\"cleanupTitle\"><div class=\"dialog-header\"><div><p class=\"dialog-step\" id=\"cleanupStep\">Step 1 of 2</p><h2 id=\"cleanupTitle\">Review selected captures</h2></div>"
        + "<button class=\"icon-button\" aria-label=\"Close cleanup\" onclick=\"this.closest('dialog').close()\"><span class=\"icon\" aria-hidden=\"true\">close</span></button></div>\n"
        + "<div id=\"cleanupReview\"><p class=\"cleanup-intro\">These originals will be removed from your Quest. Your downloaded copies will stay on your other device.</p>"
        + "<div class=\"cleanup-total\"><strong id=\"cleanupSummary\"></strong><span>Selected originals</span></div>"
        + "<ul id=\"cleanupFiles\"></ul><p id=\"cleanupUnavailable\" class=\"cleanup-warning\" hidden></p><div class=\"cleanup-actions\"><button class=\"dialog-secondary\" onclick=\"this.closest('dialog').close()\">Keep captures</button><button class=\"dialog-primary\" id=\"reviewCleanup\">Continue</button></div></div>\n"
        + "<div id=\"cleanupConfirm\" hidden><div class=\"deletion-emblem\" aria-hidden=\"true\">{{TRASH_ICON}}</div>"
        + "<p id=\"cleanupFinalSummary\" class=\"cleanup-final-summary\"></p>"
        + "<p class=\"cleanup-intro\">This permanently deletes the selected originals from your Quest. It can’t be undone.</p><label class=\"saved-check\"><input type=\"checkbox\" id=\"savedChecked\"><span>I’ve opened my downloads and checked that these files are saved.</span></label>"
        + "<p class=\"dialog-note\" id=\"cleanupApproval\">You’ll also approve this in your Quest’s system prompt.</p><div class=\"cleanup-actions\"><button class=\"dialog-secondary\" id=\"backToReview\">Back</button>"
        + "<button class=\"danger-button\" id=\"confirmCleanup\" disabled>Delete from Quest</button></div></div>\n"
        + "<div id=\"cleanupResult\" hidden><p id=\"cleanupStatus\" role=\"status\" aria-live=\"polite\"></p>"
        + "<button class=\"dialog-primary\" id=\"cleanupRefresh\" hidden>Back to game folders</button></div></dialog>"
        + "<p class=\"toast\" id=\"toast\" role=\"status\" hidden></p>\n</body></html>\n";

    /**
     * Trash glyph placed into the cleanup dialog's confirmation step through the {{TRASH_ICON}}
     * placeholder.
     */
    private static final String TRASH_ICON =
        "<svg class='trash-icon' width='24' height='24' viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='1.8' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'>"
        + "<path d='M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13M10 11v5M14 11v5'/></svg>";

    /**
     * The ampersand must be replaced first. If it ran last, the "&lt;" produced for "<" would turn
     * into "&amp;lt;". Single quotes are escaped too because the generated markup quotes most
     * attributes with '.
     */
    static String escape(String text) {
        // For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null text throws
        // NullPointerException.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Adds a plural "s" for every n other than 1: count(1, "video") gives "1 video", and count(0,
     * "video") gives "0 videos".
     */
    static String count(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    /**
     * Uses decimal units (1 KB = 1,000 bytes), and Locale.US keeps the decimal point a dot. For
     * example, 250_000 gives "250 KB" and 2_500_000 gives "2.5 MB". A negative size, used when the
     * size is unknown, shows "Original" instead.
     */
    static String size(long bytes) {
        if (bytes < 0) return "Original";
        if (bytes < 1_000_000) return String.format(Locale.US, "%.0f KB", bytes / 1_000.0);
        return String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0);
    }

    /**
     * Five names have built-in inline SVGs. Any other name is written as plain text inside a span
     * with class 'icon' for the stylesheet to render, and that text is not escaped.
     */
    private static String icon(String name) {
        if (name.equals("settings"))
            return "<svg class='nav-icon' viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='1.8' aria-hidden='true'><circle cx='12' cy='12' r='3'/><path d='M9 3h6l.5 3 2 1.2 2.9-1 3 5.2-2.4 2v2.3l2.4 2-3 5.2-2.9-1-2 1.2L15 26H9l-.5-3-2-1.2-2.9 1-3-5.2 2.4-2v-2.3l-2.4-2 3-5.2 2.9 1L8.5 6Z' transform='translate(2 0) scale(.83)'/></svg>";
        if (name.equals("delete"))
            return "<svg class='trash-icon' width='24' height='24' viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='1.8' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'><path d='M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13M10 11v5M14 11v5'/></svg>";
        if (name.equals("apps"))
            return "<svg class='nav-icon' viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='1.8' aria-hidden='true'><rect x='3' y='3' width='7' height='7' rx='2'/><rect x='14' y='3' width='7' height='7' rx='2'/><rect x='3' y='14' width='7' height='7' rx='2'/><rect x='14' y='14' width='7' height='7' rx='2'/></svg>";
        if (name.equals("arrow_back"))
            return "<svg class='nav-icon' viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='1.8' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'><path d='m11 5-7 7 7 7M4 12h16'/></svg>";
        if (name.equals("arrow_outward"))
            return "<svg class='nav-icon' viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='1.8' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'><path d='M6 18 18 6M6 6h12v12'/></svg>";
        return "<span class='icon' aria-hidden='true'>" + name + "</span>";
    }

    /**
     * Gives a relative URL keyed by the item's index in the items list: "thumb/7" when the item
     * has a thumbnail, otherwise "preview/7", which serves the capture itself.
     */
    private static String thumb(LocalTransferServer.Item item, int id) {
        return (item.thumbnail != null ? "thumb/" : "preview/") + id;
    }

    /**
     * Title is escaped, but meta is inserted as raw markup, so callers pass only text they built
     * themselves. A null backHref leaves out the back link. The {{SUPPORT_URL}} and
     * {{EXTERNAL_TARGET}} placeholders in the support card stay in the content and are filled
     * later by render's replace chain.
     */
    private static String heading(String title, String meta, String backHref) {
        return "<div class='collection-header'><div class='collection-heading'>"
            + (backHref == null ? "" : "<a class='back-to-folders' href='" + backHref + "'>"
                + icon("arrow_back") + "Back to game folders</a>")
            + "<h1>" + escape(title) + "</h1><p>" + meta + "</p></div><aside class='support-ticket' aria-label='Support Lumen Works'>"
            + "<div class='ticket-saving'><strong>10%</strong><span>off</span></div>"
            + "<div class='ticket-offer'><p>Use <strong>LUMEN</strong> at checkout</p>"
            + "<span>Eligible Meta Quest games</span><small>Lumen Works may earn a commission.</small></div>"
            + "<a class='ticket-action' href='{{SUPPORT_URL}}' {{EXTERNAL_TARGET}} aria-label='Browse Meta Quest game discounts'>Games "
            + icon("arrow_outward") + "</a></aside></div>";
    }

    /**
     * Convenience overload that renders with the "light" appearance and a light system theme.
     */
    static String render(
        List<LocalTransferServer.Item> items, String demoName, boolean headset,
        String shareUrl, Integer selectedGame, boolean nativeShell
    ) {
        return render(items, demoName, headset, shareUrl, selectedGame,
            nativeShell, "light", false);
    }

    /**
     * Item indexes act as ids throughout: the same integer appears in preview, thumb and archive
     * URLs and in data-select-id. selectedGame indexes groups, and an index out of range throws
     * IndexOutOfBoundsException.
     */
    static String render(
        List<LocalTransferServer.Item> items, String demoName, boolean headset,
        String shareUrl, Integer selectedGame, boolean nativeShell,
        String appearance, boolean systemDark
    ) {
        List<CaptureGroups.Group> groups = CaptureGroups.from(items);
        // Counts only the captures each group's "all" selection returns, and counts a folder only
        // when that selection is non-empty, so empty groups add to neither figure in the
        // folder-grid heading.
        int total = 0, folders = 0;
        for (CaptureGroups.Group group : groups) {
            int n = CaptureGroups.select(group, items, "all").size();
            total += n; if (n > 0) folders++;
        }
        // On the headset every link carries the headset flag: home is "?headset" and folder links
        // look like "?headset&game=3". On the receiver they are "?" and "?game=3".
        String linkPrefix = headset ? "headset&" : "";
        String homeQuery = "?" + (headset ? "headset" : "");
        String title = selectedGame == null ? "Game folders" : groups.get(selectedGame).title;
        StringBuilder content = new StringBuilder();
        String captureActions = "";

        if (selectedGame != null) {
            CaptureGroups.Group group = groups.get(selectedGame);
            // The selected folder must hold at least one capture, because get(0) below throws on
            // an empty list.
            List<Integer> selectedItems = CaptureGroups.select(group, items, "all");
            // Feature the first recording if there is one, otherwise the first capture.
            int hero = selectedItems.get(0);
            // Stops at the first video in selection order. With ids [4, 9, 12] where only 9 is a
            // video, the hero becomes 9.
            for (int id : selectedItems) {
                if (CaptureName.video(items.get(id).name)) { hero = id; break; }
            }
            LocalTransferServer.Item heroItem = items.get(hero);
            boolean video = CaptureName.video(heroItem.name);
            // These two counts feed the heading and the screenshot and video download buttons.
            // Their sum is not assumed to equal selectedItems.size().
            int screenshots = CaptureGroups.select(group, items, "screenshots").size();
            int recordings = CaptureGroups.select(group, items, "videos").size();
            String meta = count(screenshots, "screenshot") + " · " + count(recordings, "video");
            // homeQuery as backHref always produces a back link in this view. On the receiver it
            // is just "?", which reloads the folder grid.
            content.append(heading(title, meta, homeQuery));
            content.append("<div class='selection-toolbar'><p id='selectionSummary' role='status' aria-live='polite'>Select captures using the checkboxes</p>"
                + "<div><button class='text-button' id='selectAll'>Select all</button><button class='text-button' id='clearSelection' disabled>Clear selection</button></div></div>");
            content.append("<div class='gallery-layout'><div class='feature-wrap'><div class='feature-media' id='featureMedia'>");
            if (video) {
                content.append("<video id='featureVideo' controls playsinline preload='metadata' poster='")
                    .append(thumb(heroItem, hero)).append("' src='preview/").append(hero)
                    .append("' aria-label='Selected recording'></video><button class='hero-play' id='heroPlay' aria-label='Play recording'>")
                    .append(icon("play_arrow")).append("</button>");
            } else {
                content.append("<button class='photo-expand' aria-label='Enlarge selected screenshot'><img id='featurePhoto' src='preview/")
                    .append(hero).append("' alt='Selected screenshot'></button>");
            }
            content.append("</div></div><div class='contact-sheet' aria-label='Captures in ").append(escape(title)).append("'>");
            // Screenshots first, recordings after them.
            List<Integer> sorted = new ArrayList<>(selectedItems);
            // Booleans sort false before true, so screenshots come before videos. List.sort is
            // stable, so each kind keeps its original order.
            sorted.sort(Comparator.comparing(id -> CaptureName.video(items.get(id).name)));
            for (int id : sorted) {
                LocalTransferServer.Item item = items.get(id);
                CaptureName name = new CaptureName(item.name);
                boolean itemVideo = CaptureName.video(item.name);
                // The tile's data attributes carry what the page script needs without another
                // request: the raw byte size and its formatted form, the thumbnail URL, and
                // whether the item has a deletion key (data-removable). aria-pressed marks the
                // hero tile.
                content.append("<div class='capture-tile'><button class='capture-pick' data-kind='")
                    .append(itemVideo ? "videos" : "images").append("' data-preview='").append(id)
                    .append("' data-bytes='").append(item.size).append("' data-removable='")
                    .append(item.deletionKey != null).append("' data-name='")
                    .append(escape(item.name)).append("' data-date='").append(escape(name.date))
                    .append("' data-size='").append(size(item.size)).append("' data-thumb='")
                    .append(thumb(item, id)).append("' aria-label='Preview ")
                    .append(escape(item.name)).append("' aria-pressed='").append(id == hero)
                    .append("'><span class='pick-image'>");
                // A video with no thumbnail gets no image, because its preview URL is the video
                // file itself. Only the media label is shown for it.
                if (item.thumbnail != null || !itemVideo) {
                    content.append("<img loading='lazy' src='").append(thumb(item, id)).append("' alt=''>");
                }
                content.append("<span class='media-label'>").append(icon(itemVideo ? "videocam" : "image"))
                    .append("<span class='sr-only'>").append(itemVideo ? "Video" : "Screenshot")
                    .append("</span></span></span></button>"
                    + "<label class='capture-checkbox'><input type='checkbox' class='capture-select' data-select-id='")
                    .append(id).append("' aria-label='Select ").append(escape(item.name))
                    .append("'><span class='sr-only'>Select capture</span></label>"
                    + "<span class='capture-date'>").append(escape(name.date)).append("</span></div>");
            }
            content.append("</div></div><div class='action-dock'>");
            // Download buttons appear only on the receiver's page. On the headset the dock shows
            // how to connect another device.
            if (!headset) {
                // The three arrays are read in step by index i, so they must stay the same length
                // and in the same order. A scope with a zero count gets a disabled button. For
                // example, the videos button in game 2 targets archive/2/videos.
                content.append("<div class='transfer-bar'>");
                String[] scopes = {"all", "screenshots", "videos"};
                String[] labels = {"Download all", "Download screenshots", "Download videos"};
                String[] ids = {"downloadPrimary", "downloadScreenshots", "downloadVideos"};
                int[] counts = {selectedItems.size(), screenshots, recordings};
                for (int i = 0; i < scopes.length; i++) {
                    content.append("<button id='").append(ids[i]).append("' class='transfer ")
                        .append(i == 0 ? "primary" : "secondary").append("' data-default-transfer='archive/")
                        .append(selectedGame).append("/").append(scopes[i]).append("' data-transfer='archive/")
                        .append(selectedGame).append("/").append(scopes[i]).append("' ")
                        .append(counts[i] == 0 ? "disabled" : "").append(">").append(icon("download"))
                        .append("<span>").append(labels[i]).append("</span></button>");
                }
                content.append("</div><p class='transfer-note' id='downloadNote'>Downloads contain original files in a ZIP. On iPhone, open the ZIP in Files to access your captures.</p>");
            } else {
                content.append("<div class='host-sharing-card' id='hostConnectionGuide' {{HOST_GUIDE_HIDDEN}}>")
                    .append(icon("check_circle")).append("<div><h2>Your Quest is ready to share</h2>"
                    + "<p>Open <strong>lumenworks.example/capturehop/connect</strong> on your phone, Mac or PC to download your captures. Keep this app open.</p></div>");
                if (nativeShell) {
                    content.append("<a class='connect-action' href='app://connect'>Connect device</a>");
                } else {
                    content.append("<button class='connect-action' onclick='showQr()'>Connect device</button>");
                }
                content.append("</div>");
            }
            // The delete button starts disabled. Enabling it depends on the checkboxes, which this
            // markup leaves to the page script.
            content.append("<div class='manage-strip'><div><h2>Make room for more</h2>"
                + "<p id='cleanupHint'>Select the captures you’ve safely downloaded, then remove their originals.</p></div>"
                + "<button class='delete-trigger' id='openCleanup' disabled>")
                .append(icon("delete")).append("<span>Delete selected</span></button></div></div>");
            // Capture details goes into the More menu only in the single-folder view.
            captureActions = "<button id='captureDetails'>" + icon("info") + "Capture details</button>";
        } else {
            // null backHref leaves out the back link on the top-level view.
            content.append(heading("Game folders", count(folders, "folder") + " · " + count(total, "capture"), null))
                .append("<div class='folder-grid'>");
            for (int game = 0; game < groups.size(); game++) {
                CaptureGroups.Group group = groups.get(game);
                List<Integer> ids = CaptureGroups.select(group, items, "all");
                // Empty groups are skipped, but the loop index is still the group's position in
                // groups. That keeps each game= link consistent with the groups.get(selectedGame)
                // lookup.
                if (ids.isEmpty()) continue;
                int cover = ids.get(0);
                LocalTransferServer.Item coverItem = items.get(cover);
                content.append("<a class='folder-card' href='?").append(linkPrefix).append("game=").append(game)
                    .append("' aria-label='Open ").append(escape(group.title)).append(" folder'><div class='folder-cover'>");
                // The cover is the group's first capture. A video cover without a thumbnail shows
                // a videocam icon instead of an image.
                if (coverItem.thumbnail != null || !CaptureName.video(coverItem.name)) {
                    content.append("<img loading='lazy' src='").append(thumb(coverItem, cover)).append("' alt=''>");
                } else {
                    content.append(icon("videocam"));
                }
                content.append("</div><div class='folder-caption'><h2>").append(escape(group.title)).append("</h2>")
                    .append(icon("chevron_right")).append("<p>")
                    .append(count(CaptureGroups.select(group, items, "screenshots").size(), "screenshot"))
                    .append(" · ").append(count(CaptureGroups.select(group, items, "videos").size(), "video"))
                    .append("</p></div></a>");
            }
            content.append("</div>");
            // Shown only when no group has any capture. The wording differs because only the
            // headset page can refresh or choose captures itself.
            if (total == 0) {
                content.append("<div class='empty'>").append(icon("folder"))
                    .append("<h2>Your captures belong here</h2><p>")
                    .append(headset
                        ? "Take a screenshot or recording, then use Refresh captures. Choose captures is available if access is limited."
                        : "Take a screenshot or recording on your Quest, then select Refresh captures in the headset app.")
                    .append("</p></div>");
            }
        }
        // An empty demoName means no sample-collection label, and it also sets data-demo to false
        // in the template.
        String demoLabel = demoName.isEmpty() ? "" :
            "<span class='demo-label' title='" + escape(demoName) + "'>Sample collection</span>";
        // App menu links, used only in the headset's More menu through menuConnect.
        String nativeActions = nativeShell ? "<a href='app://settings'>" + icon("settings")
            + "Settings</a>"
            + "<a href='app://add-to-library'>" + icon("apps") + "Add to app library</a>"
            + "<a href='app://cleanup-access'>" + icon("delete") + "Browser cleanup</a>"
            + "<a href='app://refresh'>" + icon("refresh") + "Refresh captures</a>"
            + "<a href='app://choose'>" + icon("folder") + "Choose captures</a>"
            + "<a href='app://setup'>" + icon("qr_code_2") + "Connection guide</a>"
            + "<a href='app://devices'>" + icon("info") + "Paired browsers</a><a href='app://stop'>"
            + icon("stop") + "Stop sharing</a>" : "";
        // Only the headset header gets a refresh control. Outside the native shell it reloads the
        // page in script, and its href to the home query is the fallback.
        String connect = headset ?
            "<a class='icon-button' id='headerRefresh' aria-label='Refresh captures' title='Refresh captures' "
                + (nativeShell ? "href='app://refresh'" : "href='" + homeQuery + "' onclick='event.preventDefault();window.location.reload()'")
                + ">" + icon("refresh") + "</a>" : "";
        String menuConnect = headset ? "<" + (nativeShell ? "a href='app://connect'" : "button onclick='showQr()'")
            + " id='menuConnect'>" + icon("qr_code_2") + "<span>Connect device</span></"
            + (nativeShell ? "a>" : "button>") + nativeActions : nativeActions;
        // On the receiver's page the menu offers only "Pair again", and the native actions are
        // left out.
        String moreActions = headset
            ? menuConnect
            : "<a href='https://lumenworks.example/capturehop/connect?pair=1'>" + icon("qr_code_2") + "Pair again</a>";
        // {{CONTENT}} must be replaced first. The support card inside the content carries
        // {{SUPPORT_URL}} and {{EXTERNAL_TARGET}}, and the later replacements fill them.
        // String.replace also fills every occurrence, such as the two {{SHARE_URL}} spots.
        return TEMPLATE
            .replace("{{CONTENT}}", content.toString())
            .replace("{{SUPPORT_URL}}", nativeShell && headset ? "app://support" : "https://lumenworks.example/blog/meta-quest-discount-code")
            .replace("{{WEBSITE_URL}}", nativeShell && headset ? "app://website" : "https://lumenworks.example")
            .replace("{{HELP_URL}}", nativeShell && headset ? "app://help" : "https://lumenworks.example/capturehop#setup")
            .replace("{{EXTERNAL_TARGET}}", nativeShell && headset ? "" : "target='_blank' rel='noopener noreferrer'")
            .replace("{{NATIVE_SHELL}}", String.valueOf(nativeShell && headset))
            .replace("{{NATIVE_APPEARANCE}}", Arrays.asList("light", "dark", "system").contains(appearance) ? appearance : "light")
            .replace("{{SYSTEM_THEME}}", systemDark ? "dark" : "light")
            .replace("{{TITLE}}", escape(title))
            .replace("{{HOME_URL}}", homeQuery)
            .replace("{{MODE}}", headset ? "headset" : "receiver")
            .replace("{{CONNECT}}", connect)
            .replace("{{NATIVE_ACTIONS}}", moreActions)
            .replace("{{CAPTURE_ACTIONS}}", captureActions)
            .replace("{{SHARE_URL}}", escape(shareUrl))
            .replace("{{IS_DEMO}}", String.valueOf(!demoName.isEmpty()))
            .replace("{{DEMO}}", demoLabel)
            .replace("{{TRASH_ICON}}", TRASH_ICON);
    }
}
