/*
 * Builds the session's seven DAOs from the configs that DaoMaster registered. Each config is
 * cloned and given this session's identity scope, so sessions do not share entity caches. Each DAO
 * is then registered under its entity class, which lets the base session's generic calls find the
 * right DAO. The getters hand out those same DAO instances for the life of the session.
 */
package llc.chinesepod.android.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.PlayCounter;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.db.model.UsageDay;
import llc.chinesepod.android.db.model.UserLog;

/**
 * Holds one DAO per entity, all sharing this session's database and identity scope.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the master's configs. Each copy carries the identity scope
     * chosen for this session.
     */
    private final DaoConfig lessonDetailDBDaoConfig;
    private final DaoConfig playListDBDaoConfig;
    private final DaoConfig deckDBDaoConfig;
    private final DaoConfig deckWordDBDaoConfig;
    private final DaoConfig playCounterDaoConfig;
    private final DaoConfig userLogDaoConfig;
    private final DaoConfig usageDayDaoConfig;

    private final LessonDetailDBDao lessonDetailDBDao;
    private final PlayListDBDao playListDBDao;
    private final DeckDBDao deckDBDao;
    private final DeckWordDBDao deckWordDBDao;
    private final PlayCounterDao playCounterDao;
    private final UserLogDao userLogDao;
    private final UsageDayDao usageDayDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps initIdentityScope from changing the config in the master's shared map,
        // which later sessions also copy. The map must hold every DAO class looked up here. A
        // missing entry yields null, and the clone call then throws a NullPointerException.
        // DaoMaster's constructor registers all seven classes.
        lessonDetailDBDaoConfig = daoConfigMap.get(LessonDetailDBDao.class).clone();
        lessonDetailDBDaoConfig.initIdentityScope(type);

        playListDBDaoConfig = daoConfigMap.get(PlayListDBDao.class).clone();
        playListDBDaoConfig.initIdentityScope(type);

        deckDBDaoConfig = daoConfigMap.get(DeckDBDao.class).clone();
        deckDBDaoConfig.initIdentityScope(type);

        deckWordDBDaoConfig = daoConfigMap.get(DeckWordDBDao.class).clone();
        deckWordDBDaoConfig.initIdentityScope(type);

        playCounterDaoConfig = daoConfigMap.get(PlayCounterDao.class).clone();
        playCounterDaoConfig.initIdentityScope(type);

        userLogDaoConfig = daoConfigMap.get(UserLogDao.class).clone();
        userLogDaoConfig.initIdentityScope(type);

        usageDayDaoConfig = daoConfigMap.get(UsageDayDao.class).clone();
        usageDayDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config is scoped, and each one is handed this
        // session.
        lessonDetailDBDao = new LessonDetailDBDao(lessonDetailDBDaoConfig, this);
        playListDBDao = new PlayListDBDao(playListDBDaoConfig, this);
        deckDBDao = new DeckDBDao(deckDBDaoConfig, this);
        deckWordDBDao = new DeckWordDBDao(deckWordDBDaoConfig, this);
        playCounterDao = new PlayCounterDao(playCounterDaoConfig, this);
        userLogDao = new UserLogDao(userLogDaoConfig, this);
        usageDayDao = new UsageDayDao(usageDayDaoConfig, this);

        // This maps each entity class to its DAO, so the generic methods of AbstractDaoSession,
        // such as insert(entity) or load(Class, key), reach the right table. An entity class left
        // unregistered would make those calls fail.
        registerDao(LessonDetailDB.class, lessonDetailDBDao);
        registerDao(PlayListDB.class, playListDBDao);
        registerDao(DeckDB.class, deckDBDao);
        registerDao(DeckWordDB.class, deckWordDBDao);
        registerDao(PlayCounter.class, playCounterDao);
        registerDao(UserLog.class, userLogDao);
        registerDao(UsageDay.class, usageDayDao);
    }

    /**
     * Each getter returns the DAO built in the constructor, so repeated calls in one session share
     * its identity scope.
     */
    public LessonDetailDBDao getLessonDetailDBDao() {
        return lessonDetailDBDao;
    }

    public PlayListDBDao getPlayListDBDao() {
        return playListDBDao;
    }

    public DeckDBDao getDeckDBDao() {
        return deckDBDao;
    }

    public DeckWordDBDao getDeckWordDBDao() {
        return deckWordDBDao;
    }

    public PlayCounterDao getPlayCounterDao() {
        return playCounterDao;
    }

    public UserLogDao getUserLogDao() {
        return userLogDao;
    }

    public UsageDayDao getUsageDayDao() {
        return usageDayDao;
    }

}
