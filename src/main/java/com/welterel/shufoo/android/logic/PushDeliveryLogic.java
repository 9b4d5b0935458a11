/*
 * Converts notification-setting choices into integer codes and sends them through
 * PushDeliveryTimeDao. Each public method follows the same path: build a PushParam-to-value map,
 * record hour types locally where the method has them, turn the map into a PushParamForPost with
 * createInitialParam, and pass that to updateServerDeliveryTime on an anonymous DAO whose endRead
 * forwards the outcome to the optional listener. The class holds no instance state; its only
 * static state is the two lookup tables, filled once and then only read.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.util.SparseIntArray;

import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao.PushParam;
import com.welterel.shufoo.android.entities.PushParamForPost;

import java.util.HashMap;
import java.util.Map;

public class PushDeliveryLogic {
    /**
     * Receives whatever exception the DAO passes to its endRead once an upload ends.
     */
    public interface PushDeliveryListener {
        public void endRead(Exception e);
    }

    /**
     * Maps today choices 2..8 to codes 6..12.
     */
    private static final SparseIntArray todayParamMap = new SparseIntArray();
    static {
        todayParamMap.put(2, 6);
        todayParamMap.put(3, 7);
        todayParamMap.put(4, 8);
        todayParamMap.put(5, 9);
        todayParamMap.put(6, 10);
        todayParamMap.put(7, 11);
        todayParamMap.put(8, 12);
    }

    /**
     * Maps tomorrow choices 2..4 to codes 20..22.
     */
    private static final SparseIntArray tomorrowParamMap = new SparseIntArray();
    static {
        tomorrowParamMap.put(2, 20);
        tomorrowParamMap.put(3, 21);
        tomorrowParamMap.put(4, 22);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private PushDeliveryLogic() {
    }

    /**
     * preRead goes through getPushTodayParam and freshPush through getPushDekitateParam; e.g.
     * preRead 3 and freshPush 1 send TODAY 7 and DEKITATE 0.
     */
    public static void pushTodayDelivery(Context context, int preRead, int freshPush, final PushDeliveryListener listener) {
        int pushPreRead = getPushTodayParam(preRead);
        int pushFreshPush = getPushDekitateParam(freshPush);

        Map<PushParam, Integer> paramMap = new HashMap<PushDeliveryTimeDao.PushParam, Integer>();
        paramMap.put(PushParam.TODAY, pushPreRead);
        paramMap.put(PushParam.DEKITATE, pushFreshPush);
        // The converted codes, not the raw inputs, are stored as hour types, and this happens
        // before createInitialParam, so they stay saved even when the method then returns early.
        PushDeliveryTimeDao.setHourTypeToday(context, pushPreRead);
        PushDeliveryTimeDao.setHourTypeFresh(context, pushFreshPush);

        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, paramMap);
        // When no param can be built, the method returns without uploading and the listener is
        // never called, so callers must not wait on it in that case.
        if (param == null) {
            return;
        }

        // The subclass only routes endRead to the listener captured by this call; with a null
        // listener the upload finishes unreported.
        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    /**
     * Same flow as pushTodayDelivery for the TOMORROW code alone; e.g. preRead 4 sends 22 and
     * preRead 5 sends -1.
     */
    public static void pushTomorrowDelivery(Context context, int preRead, final PushDeliveryListener listener) {
        int pushPreRead = getPushTomorrowParam(preRead);

        Map<PushParam, Integer> paramMap = new HashMap<PushDeliveryTimeDao.PushParam, Integer>();
        paramMap.put(PushParam.TOMORROW, pushPreRead);
        PushDeliveryTimeDao.setHourTypeTomorrow(context, pushPreRead);

        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, paramMap);
        if (param == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    /**
     * The value is sent as given with no conversion table, as in pushFavoriteShopDelivery,
     * pushFavoriteShopDeliverySchedule and pushShufooInfoDelivery.
     */
    public static void pushMinichiraDelivery(Context context, int minichira, final PushDeliveryListener listener) {
        Map<PushParam, Integer> paramMap = new HashMap<PushDeliveryTimeDao.PushParam, Integer>();
        paramMap.put(PushParam.MINICHIRA, minichira);

        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, paramMap);
        if (param == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    public static void pushFavoriteShopDelivery(Context context, int favorite, final PushDeliveryListener listener) {
        Map<PushParam, Integer> paramMap = new HashMap<PushDeliveryTimeDao.PushParam, Integer>();
        paramMap.put(PushParam.FAVORITE, favorite);

        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, paramMap);
        if (param == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    public static void pushFavoriteShopDeliverySchedule(Context context, int schedule, final PushDeliveryListener listener) {
        Map<PushParam, Integer> paramMap = new HashMap<PushDeliveryTimeDao.PushParam, Integer>();
        paramMap.put(PushParam.FAVORITE_SCHEDULE, schedule);

        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, paramMap);
        if (param == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    public static void pushAFavoriteShopDelivery(Context context, String shopId, String shopName, final PushDeliveryListener listener) {
        if (shopId != null && shopName != null) {
            return;
        }

        // No setting map is passed here; setupShopNotice adds the shop to the param, and a null
        // result ends the call before any upload, again without calling the listener.
        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, null);
        param = PushDeliveryTimeDao.setupShopNotice(context, param, shopId, shopName);
        if (param == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    public static void pushAddFavoriteShopDelivery(Context context, String shopId, final PushDeliveryListener listener) {
        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, null);
        // The shop id is attached to the base param by setupAddShopId and uploaded in the same
        // request.
        param = PushDeliveryTimeDao.setupAddShopId(context, param, shopId);

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    public static void pushDelFavoriteShopDelivery(Context context, String shopId, final PushDeliveryListener listener) {
        PushParamForPost param = PushDeliveryTimeDao.createInitialParam(context, null);
        // Mirrors pushAddFavoriteShopDelivery, with the shop id attached by setupDelShopId
        // instead.
        param = PushDeliveryTimeDao.setupDelShopId(context, param, shopId);

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(param);
    }

    /**
     * timeLine is sent under the FAVORITE key, the same key pushFavoriteShopDelivery uses, and
     * both entries go up in one request.
     */
    public static void pushShufooInfoAndTimelineDelivery(Context context, int shufooInfo, int timeLine, final PushDeliveryListener listener) {
        Map<PushParam, Integer> param = new HashMap<PushParam, Integer>();
        param.put(PushParam.INFO, shufooInfo);
        param.put(PushParam.FAVORITE, timeLine);

        PushParamForPost paramForPost = PushDeliveryTimeDao.createInitialParam(context, param);
        if (paramForPost == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(paramForPost);
    }

    public static void pushShufooInfoDelivery(Context context, int shufooInfo, final PushDeliveryListener listener) {
        Map<PushParam, Integer> param = new HashMap<PushParam, Integer>();
        param.put(PushParam.INFO, shufooInfo);

        PushParamForPost paramForPost = PushDeliveryTimeDao.createInitialParam(context, param);
        if (paramForPost == null) {
            return;
        }

        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(paramForPost);
    }

    /**
     * Sends without a setting map: the DAO receives the context instead of a PushParamForPost.
     */
    public static void push(Context context, final PushDeliveryListener listener) {
        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (listener != null) {
                    listener.endRead(e);
                }
            }
        };

        dao.updateServerDeliveryTime(context);
    }

    /**
     * 1 gives -2, and 0 or 9 gives -1. 2..8 go through todayParamMap, and any other value gives 0,
     * because SparseIntArray.get returns 0 for a missing key.
     */
    private static int getPushTodayParam(int preRead) {
        int pushPreRead;
        if (preRead == 1) {
            pushPreRead = -2;
        } else if (preRead == 0 || preRead == 9) {
            pushPreRead = -1;
        } else {
            // Reached for every value other than 0, 1 and 9; e.g. 5 maps to 9, while 12 is absent
            // from the table and yields 0.
            pushPreRead = todayParamMap.get(preRead);
        }
        return pushPreRead;
    }

    /**
     * 1 gives -2, and 0 or 5 gives -1. 2..4 give 20..22 through tomorrowParamMap, and any other
     * value gives 0.
     */
    private static int getPushTomorrowParam(int preRead) {
        int pushPreRead;
        if (preRead == 1) {
            pushPreRead = -2;
        } else if (preRead == 0 || preRead == 5) {
            pushPreRead = -1;
        } else {
            // e.g. 3 maps to 21, while 6 is absent and yields 0.
            pushPreRead = tomorrowParamMap.get(preRead);
        }
        return pushPreRead;
    }

    /**
     * 0 maps to -1, and every other value, such as 1 or 2, maps to 0.
     */
    private static int getPushDekitateParam(int freshPush) {
        int pushPara;
        if (freshPush == 0) {
            pushPara = -1;
        } else {
            pushPara = 0;
        }
        return pushPara;
    }
}
