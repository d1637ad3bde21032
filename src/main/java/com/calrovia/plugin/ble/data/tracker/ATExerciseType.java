package com.calrovia.plugin.ble.data.tracker;

/**
 * The number in brackets is the category code on the wire; 26 has no entry and maps to Unknown.
 */
public enum ATExerciseType {
    Unknown(0),                   // 未知
    Running(1),                   // 跑步
    Walking(2),                   // 步行

    Cycling(3),                   // 自行车
    Swimming(4),                  // 游泳

    BodyBuilding(5),              // 健身训练

    /**
     * Shares the Chinese label of Running but has its own code, 6, so the two are not
     * interchangeable.
     */
    NewRunning(6),                // 跑步

    IndoorRunning(7),             // 室内跑
    Elliptical(8),                // 椭圆机

    AerobicSport(9),              // 有氧运动
    Basketball(10),               // 篮球
    Football(11),                 // 足球
    Badminton(12),                // 羽毛球
    Volleyball(13),               // 排球
    Pingpong(14),                 // 乒乓球
    Yoga(15),                     // 瑜伽
    Gaming(16),                   // 体感游戏

    /**
     * 17 and 18 are separate codes from AerobicSport (9) and Aerobics (84), even though the labels
     * are alike.
     */
    AerobicSport12(17),           // 有氧运动12
    AerobicSport6(18),            // 有氧运动6

    FitnessDance(19),             // 健身舞
    TaiChi(20),                   // 太极
    Cricket(21),                  // 板球
    Boating(22),                  // 划船

    SpinningBike(23),             // 动感单车
    IndoorCycling(24),            // 室内骑车

    FreeMovement(25),             // 自由运动

    JumpRope(27),                 // 跳绳

    Mountaineering(28),           // 登山
    Hockey(29),                   // 曲棍球
    Tennis(30),                   // 网球
    HILT(31),                     // 高强度间歇训练

    IndoorWalk(32),               // 室内步行
    HorseRiding(33),              // 骑马
    Shuttlecock(34),              // 毽球
    Boxing(35),                   // 拳击

    TrailRunning(36),             // 越野跑
    Skiing(37),                   // 滑雪
    Gymnastics(38),               // 体操
    IceHockey(39),                // 冰上曲棍球

    Taekwondo(40),                // 跆拳道
    AirWalker(41),                // 飞步机
    Hiking(42),                   // 徒步
    Dance(43),                    // 跳舞

    TrackField(44),               // 田径
    WaistTraining(45),            // 腰部训练
    Karate(46),                   // 空手道
    CoolDown(47),                 // 冷却

    CrossTraining(48),            // 交叉训练
    Pilates(49),                  // 皮拉提斯
    CrossFit(50),                 // 交叉配适
    FunctionalTraining(51),       // 功能训练

    PhysicalTraining(52),         // 体能训练
    Archery(53),                  // 射箭
    Flexibility(54),              // 灵活性
    MixedCardio(55),              // 混合心肺功能

    LatinDance(56),               // 拉丁舞
    StreetDance(57),              // 街舞
    Kickboxing(58),               // 踢拳击
    Barre(59),                    // 芭蕾

    AustralianFootball(60),       // 澳式足球
    MartialArts(61),              // 武术
    Stairs(62),                   // 爬阶梯
    Handball(63),                 // 手球
    Baseball(64),                 // 棒球
    Bowling(65),                  // 保龄球
    Racquetball(66),              // 壁球
    Curling(67),                  // 冰壶

    Hunting(68),                  // 打猎
    Snowboarding(69),             // 单板滑雪
    Play(70),                     // 游戏
    AmericanFootball(71),         // 美式足球
    HandCycling(72),              // 手摇自行车，手摇脚蹬车
    Fishing(73),                  // 钓鱼
    DiscSports(74),               // 飞盘
    Rugby(75),                    // 橄榄球

    Golf(76),                     // 高尔夫
    FolkDance(77),                // 民族舞
    DownhillSkiing(78),           // 高山滑雪
    SnowSports(79),               // 其他雪上运动
    MindBody(80),                 // 身心锻炼
    CoreTraining(81),             // 核心训练
    Skating(82),                  // 溜冰
    FitnessGaming(83),            // 健身游戏

    Aerobics(84),                 // 有氧运动
    GroupTraining(85),            // 团体训练
    Kendo(86),                    // 剑道
    Lacrosse(87),                 // 长曲棍球

    Rolling(88),                  // 轮滑
    Wrestling(89),                // 摔跤
    Fencing(90),                  // 击剑
    Softball(91),                 // 软式少棒

    SingleBar(92),                // 单杠
    ParallelBars(93),             // 双杠
    RollerSkating(94),            // 直排轮滑
    HulaHoop(95),                 // 呼啦圈

    Darts(96),                    // 飞镖
    PickleBall(97),               // 匹克球
    SitUp(98),                    // 仰卧起坐
    StepTraining(99),             // 踏步健身

    OutdoorSwimming(100),         // 户外游泳
    ;

    private int category;

    private ATExerciseType(int category) {
        this.category = category;
    }

    public int getValue() {
        return category;
    }

    /**
     * Linear search over all constants; any code without a match, including 26 and anything above
     * 100, gives Unknown rather than null.
     */
    public static ATExerciseType getDataType(int category) {
        for (ATExerciseType type : ATExerciseType.values()) {
            if (type.getValue() == category) {
                return type;
            }
        }

        return Unknown;
    }
}
