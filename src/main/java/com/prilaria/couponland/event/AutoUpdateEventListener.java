package com.prilaria.couponland.event;

import java.util.EventListener;

/**
 * 自動更新用のリスナインタフェース
 */
public interface AutoUpdateEventListener extends EventListener {
    /**
     * APKのダウンロードに成功したときのコールバック
     */
    public void onUpdateApkDownloadComplete();

    /**
     * APKのダウンロードに失敗したときのコールバック
     */
    public void onUpdateApkDownloadError();

    /**
     * 自動更新が発生した時のコールバック
     */
    public void onUpdateAvailable();
}
