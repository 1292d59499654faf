package com.valnetor.questdrop;

/**
 * Holds no fields besides the stylesheet constant, so concurrent calls cannot affect each other.
 */
final class SetupPage {
    static String render(int step, int readyCount, boolean connectionReady,
                         String themePreference, boolean systemDark, boolean macPreview) {
        // This form passes previewReplay false, so no "Back to captures" link is added.
        return render(step, readyCount, connectionReady, themePreference, systemDark,
                macPreview, false);
    }

    /**
     * readyCount appears only on step 1 and only when connectionReady is true. connectionReady
     * matters only on step 1. Headline, body and link strings are inserted into the markup exactly
     * as written.
     */
    static String render(int step, int readyCount, boolean connectionReady,
                         String themePreference, boolean systemDark, boolean macPreview,
                         boolean previewReplay) {
        // The literal-first equals makes a null preference fall through to light. The comparison
        // is case-sensitive, so "Dark" gives light, and "system" gives dark only when systemDark
        // is true.
        boolean useDark = "dark".equals(themePreference)
                || ("system".equals(themePreference) && systemDark);
        String headline;
        String body;
        // Any step other than 0 or 1, including 3 or -1, gets the connected copy. The headlines
        // carry a raw <br> tag because they are placed straight inside the h1.
        if (step == 0) {
            headline = "Your best moments.<br>Off the headset.";
            body = "Move screenshots and recordings from your Quest to your phone, Mac or PC. "
                    + "Original quality, over your home Wi-Fi.";
        } else if (step == 1) {
            headline = "One scan.<br>Ready to download.";
            body = "Open the connection page on your other device. Then scan its QR code with your Quest.";
        } else {
            headline = "You\u2019re connected.";
            body = "Your other device is opening the gallery. Choose a game, then download your screenshots and videos.";
        }
        String startHref = macPreview ? "welcome?step=1" : "app://setup-start";
        String scanHref = macPreview ? "welcome?step=2" : "app://setup-scan";
        String finishHref = macPreview ? "./?headset" : "app://setup-finish";
        String wifiStepHref = "welcome?step=1";
        // In preview, the Wi-Fi settings and re-check links both reload step 1, which re-renders
        // the connect card with whatever connection state the caller passes.
        String settingsHref = macPreview ? wifiStepHref : "app://setup-wifi";
        String refreshHref = macPreview ? wifiStepHref : "app://setup-refresh";

        String primary;
        if (step == 0) {
            primary = "<a class='primary' href='" + startHref + "'>Get started <span aria-hidden='true'>\u2192</span></a>"
                    + "<p class='fine'>Next, allow access to your screenshots and videos.</p>";
        } else if (step == 1) {
            // When connectionReady is false, the anchor gets no href, gets aria-disabled, and gets
            // the disabled class, which the CSS renders at 45% opacity with pointer events off.
            // The output is then <a class='primary disabled' aria-disabled='true'>Scan QR
            // code</a>, which cannot be followed. The alternate-options link stays active either
            // way.
            primary = "<a class='primary " + (connectionReady ? "" : "disabled") + "' "
                    + (connectionReady ? "href='" + scanHref + "'" : "aria-disabled='true'")
                    + ">Scan QR code</a>"
                    + "<a class='secondary' href='"
                    + (macPreview ? "./?headset" : "app://setup-alt") + "'>"
                    + "Other connection options</a>";
        } else {
            primary = "<a class='primary' href='" + finishHref + "'>Open my captures <span aria-hidden='true'>\u2192</span></a>"
                    + "<p class='fine'>Keep CaptureHop open until your downloads finish.</p>";
        }
        // The library shortcut is added after the finish button only when step is exactly 2, so it
        // sits below "Open my captures".
        if (step == 2) {
            String shortcutHref = macPreview ? "https://studio.example/capturehop/open" : "app://add-to-library";
            primary += "<a class='secondary' href='" + shortcutHref + "'>"
                    + "Add to app library</a>"
                    + "<p class='fine'>Optional. Find CaptureHop beside your games next time.</p>";
        }
        // Limited to steps before 2 because step 2's primary button already points at finishHref,
        // and a second link there would repeat it.
        if (previewReplay && step < 2) {
            primary += "<a class='secondary' href='" + finishHref + "'>Back to captures</a>";
        }

        String visual;
        // On the connect step, the ready line reports readiness. With connectionReady true and
        // readyCount 12 it reads "12 captures ready to share". When the connection is not ready it
        // shows the Wi-Fi prompt plus two recovery links inside the card.
        if (step == 1) {
            visual = "<div class='connect-card'>"
                    + "<span class='pill'>ON YOUR PHONE, MAC OR PC</span>"
                    + "<p class='open-label'>Open this page</p>"
                    + "<div class='address'>studio.example/capturehop/connect<span>?pair=1</span></div>"
                    + "<ol>"
                    + "<li>Keep both devices on the same home Wi-Fi.</li>"
                    + "<li>Leave the QR code visible on the other screen.</li>"
                    + "<li>Select <strong>Scan QR code</strong> here and look at it.</li>"
                    + "</ol>"
                    + "<div class='ready'>" + (connectionReady
                            ? readyCount + " captures ready to share"
                            : "Connect your Quest to home Wi-Fi to continue") + "</div>"
                    + (connectionReady ? "" :
                    "<a class='secondary' href='" + settingsHref + "'>Open Wi-Fi settings</a>"
                    + "<a class='secondary' href='" + refreshHref + "'>Check connection again</a>")
                    + "</div>";
        } else {
            // The device scene is purely decorative and marked aria-hidden, so screen readers skip
            // it. Only the bridge symbol and the caption change: a check mark and "Ready on your
            // other device" when step is 2, an arrow otherwise.
            visual = "<div class='device-scene' aria-hidden='true'>"
                    + "<div class='orbit'></div>"
                    + "<div class='headset'><div class='lens'></div><div class='lens'></div></div>"
                    + "<div class='bridge'>" + (step == 2 ? "\u2713" : "\u2197") + "</div>"
                    + "<div class='phone'><div class='phone-top'></div>"
                    + "<div class='photo blue'></div><div class='photo green'></div>"
                    + "<div class='photo violet'></div><div class='photo blue'></div></div>"
                    + "<span class='scene-label'>" + (step == 2 ? "Ready on your other device" : "Quest \u2192 Your device") + "</span>"
                    + "</div>";
        }

        // data-theme is written into the html tag so the dark custom properties apply on first
        // paint. The step label uses the same 0/1/other split as the copy. The inline
        // capturesNativeTheme(dark, choice) resolves "system" from the dark flag and otherwise
        // copies choice directly into data-theme, so any value other than "dark" falls back to the
        // light variables.
        return "<!doctype html><html lang='en' data-theme='"
                + (useDark ? "dark" : "light") + "'><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta name='color-scheme' content='light dark'>"
                + "<title>CaptureHop by Example Studio</title>"
                + "<style>" + CSS + "</style></head><body>"
                + "<header><span class='brand'><img src='ui/app-icon.png' alt='' width='44' height='44'><span>CaptureHop"
                + "<small>by Example Studio</small></span></span>"
                + "<span class='step'>" + (macPreview ? "MAC PREVIEW \u00b7 " : "")
                + (step == 0 ? "WELCOME" : step == 1 ? "CONNECT A DEVICE" : "ALL SET") + "</span></header>"
                + "<main><section class='copy'><p class='eyebrow'>YOUR QUEST CAPTURES, WITH YOU</p>"
                + "<h1>" + headline + "</h1>"
                + "<p class='intro'>" + body + "</p>"
                + "<div class='actions'>" + primary + "</div>"
                + "</section><section class='visual'>" + visual + "</section></main>"
                + "<footer><span>No account</span><span>Original files</span><span>Local Wi-Fi</span></footer>"
                + "<script>window.capturesNativeTheme=(dark,choice)=>document.documentElement.dataset.theme="
                + "choice==='system'?(dark?'dark':'light'):choice;</script>"
                + "</body></html>";
    }

    /**
     * All colours are custom properties on html, and the html[data-theme=dark] block overrides
     * them, so switching the theme only needs the attribute change. At widths of 700px or less the
     * grid becomes one column, the visual moves above the copy through order:-1, and primary
     * buttons stretch to full width. Screens at least 701px wide and no taller than 650px keep two
     * columns with tighter padding and a shorter scene. The .disabled rule is what makes the
     * step-1 scan button inert.
     */
    private static final String CSS = "@font-face{font-family:Inter;src:url('ui/inter.woff2') format('woff2');font-weight:100 900;font-display:swap}*{box-sizing:border-box}html{--bg:#dadada;--text:#202327;--muted:#4a5668;--surface:#cdd2d9;--line:#b9c0ca;--accent:#0050d4;--on:#dadada;color-scheme:light}html[data-theme=dark]{--bg:#1a1a1a;--text:#dadada;--muted:#aab6c9;--surface:#282d35;--line:#41454d;--accent:#94baff;--on:#1a1a1a;color-scheme:dark}body{margin:0;background:var(--bg);color:var(--text);font:18px/1.5 Inter,system-ui,sans-serif;min-height:100dvh;display:flex;flex-direction:column}header{display:flex;align-items:center;justify-content:space-between;gap:24px;padding:24px 40px}.brand{font-size:25px;font-weight:750;letter-spacing:-1px}.brand{display:flex;align-items:center;gap:12px;letter-spacing:-.7px}.brand img{border-radius:12px}.brand small{display:block;font-size:12px;letter-spacing:0;font-weight:500;color:var(--muted)}.step,.eyebrow{font-size:14px;font-weight:650;letter-spacing:1.5px;color:var(--muted)}main{width:min(100%,1180px);margin:auto;display:grid;grid-template-columns:1.05fr 1fr;align-items:center;gap:48px;padding:30px 48px}.copy{max-width:530px}.eyebrow{margin:0 0 20px}h1{font-size:clamp(34px,4.5vw,52px);font-weight:680;letter-spacing:-1.7px;line-height:1.12;margin:0 0 22px}.intro{font-size:18px;color:var(--muted);max-width:470px;margin:0 0 28px}.actions{display:flex;flex-direction:column;align-items:flex-start;gap:8px}a{color:inherit;text-decoration:none;display:inline-flex;align-items:center;justify-content:center;min-height:60px;padding:16px 26px;border-radius:32px;font-weight:650;gap:24px}.primary{background:var(--accent);color:var(--on);min-width:220px}.secondary{color:var(--muted);padding:12px 0;font-size:16px}.fine{font-size:14px;color:var(--muted);margin:8px 0 0}.disabled{opacity:.45;pointer-events:none}a:focus-visible{outline:3px solid var(--accent);outline-offset:5px}.visual{min-width:0}.connect-card{border:1px solid var(--line);padding:28px;border-radius:26px;background:var(--surface)}.pill{display:inline-block;font-size:14px;font-weight:700;letter-spacing:1px;color:var(--muted)}.open-label{font-size:16px;color:var(--muted);margin:22px 0 6px}.address{font-size:clamp(18px,2.4vw,25px);font-weight:650;letter-spacing:-.5px;overflow-wrap:anywhere}.address span{display:block;font-size:16px;font-weight:500;color:var(--muted);letter-spacing:0}ol{padding-left:24px;font-size:16px;color:var(--muted);margin:24px 0}li{padding-left:4px;margin:12px 0}.ready{font-size:14px;color:var(--muted);border-top:1px solid var(--line);padding-top:18px}.device-scene{height:340px;position:relative;isolation:isolate;display:flex;align-items:center;justify-content:center}.orbit{position:absolute;width:300px;height:300px;border:1px solid var(--line);border-radius:50%;background:radial-gradient(circle,var(--surface),transparent 68%);z-index:-1}.headset{width:210px;height:130px;background:var(--surface);border:2px solid var(--line);border-radius:52px;transform:rotate(-8deg) translate(-44px,-10px);display:flex;gap:14px;align-items:center;justify-content:center;box-shadow:0 20px 35px #0000000d}.lens{width:65px;height:69px;border-radius:27px;background:var(--bg);border:2px solid var(--line)}.bridge{position:absolute;z-index:2;width:60px;height:60px;display:grid;place-items:center;border-radius:50%;background:var(--accent);color:var(--on);font-size:32px;left:48%;top:43%;box-shadow:0 0 0 9px var(--bg)}.phone{position:absolute;width:110px;height:200px;right:18px;top:56px;background:var(--surface);border:3px solid var(--line);border-radius:22px;transform:rotate(9deg);padding:38px 9px 12px;display:grid;grid-template-columns:1fr 1fr;gap:6px;box-shadow:0 18px 35px #00000012}.phone-top{position:absolute;top:12px;left:35px;width:35px;height:6px;background:var(--line);border-radius:8px}.photo{border-radius:6px;background:linear-gradient(145deg,#769fc7,#475d86)}.green{background:linear-gradient(145deg,#9daf95,#5c7976)}.violet{background:linear-gradient(145deg,#a7a8cb,#797a9f)}.scene-label{position:absolute;bottom:0;font-size:14px;color:var(--muted)}footer{display:flex;justify-content:center;gap:28px;font-size:14px;color:var(--muted);padding:22px 30px 28px}@media(max-width:700px){header{padding:20px 24px}.step{font-size:14px}main{grid-template-columns:1fr;gap:28px;padding:22px 26px}.copy{max-width:100%}h1{font-size:36px}.intro{margin-bottom:22px}.visual{order:-1}.device-scene{height:210px;max-width:340px;margin:auto}.orbit{width:200px;height:200px}.headset{width:175px;height:110px;transform:rotate(-8deg) translate(-26px,0)}.lens{width:53px;height:58px}.phone{width:88px;height:155px;right:12px;top:14px;padding-top:30px}.phone-top{left:24px}.scene-label{display:none}.bridge{top:38%;width:52px;height:52px;font-size:28px}.connect-card{padding:22px}.connect-card ol{margin:18px 0}.primary{width:100%}.actions{align-items:stretch}.eyebrow{margin-bottom:12px}footer{gap:18px;font-size:14px}.connect-card .secondary{min-height:48px}.connect-card .address{font-size:22px}}@media(max-height:650px) and (min-width:701px){header{padding-top:18px;padding-bottom:18px}main{padding-top:12px;padding-bottom:12px;gap:32px}h1{font-size:40px}.intro{margin-bottom:22px}.device-scene{height:280px}.connect-card{padding:22px}footer{padding-top:14px;padding-bottom:18px}}\n";
}
